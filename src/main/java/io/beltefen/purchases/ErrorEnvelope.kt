/*
 * Outer wrapper holding an optional ErrorBody under the key error.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorEnvelope(val error: ErrorBody? = null)
