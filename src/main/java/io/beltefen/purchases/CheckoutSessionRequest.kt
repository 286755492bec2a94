/*
 * Same fields as CheckoutSessionBody except appUserId, which this payload omits.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Only metadata is optional; the price and both URLs must be present.
 */
@Serializable
data class CheckoutSessionRequest(
    val priceId: String,
    val successUrl: String,
    val cancelUrl: String,
    val metadata: Map<String, String>? = null
)
