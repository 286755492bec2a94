/*
 * Serializable checkout payload with a user id, price id, success and cancel URLs.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Because metadata defaults to null, input without that key still decodes.
 */
@Serializable
data class CheckoutSessionBody(
    val appUserId: String,
    val priceId: String,
    val successUrl: String,
    val cancelUrl: String,
    val metadata: Map<String, String>? = null
)
