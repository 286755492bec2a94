/*
 * Inner error details; error and message both default to null when missing.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorBody(val error: String? = null, val message: String? = null)
