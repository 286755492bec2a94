/*
 * Serializable customer record: user ID, premium flag, string-keyed entitlements, optional active
 * subscription.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class CustomerInfo(
    val appUserId: String,
    val isPremium: Boolean,
    val entitlements: Map<String, EntitlementInfo> = emptyMap(),
    val activeSubscription: SubscriptionInfo? = null
)
