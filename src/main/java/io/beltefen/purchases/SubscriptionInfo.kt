package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * The active subscription of a customer, as the entitlements response gives it.
 */
@Serializable
data class SubscriptionInfo(
    val status: Int,
    val store: Int,
    val productId: String = "",
    val expiresAt: String? = null,
    val startsAt: String? = null,
    val cancelledAt: String? = null,
    val willRenew: Boolean = false,
    val isGracePeriod: Boolean = false,
)
