/*
 * Serializable pair of a required URL string and a required session identifier string.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutSession(val url: String, val sessionId: String)
