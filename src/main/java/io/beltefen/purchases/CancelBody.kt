/*
 * Serializable model holding one required mode string; no allowed values are checked here.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class CancelBody(val mode: String)
