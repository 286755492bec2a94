/*
 * Serializable offer outcome: missing fields decode as not accepted with no message.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class CustomerCenterAcceptOfferResult(
    val accepted: Boolean = false,
    val message: String? = null,
)
