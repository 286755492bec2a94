/*
 * Subscription record nested in RawEntitlementsResponse, with its timestamps kept as unparsed
 * strings.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Decoding fails if status or store is absent, while the other fields fall back to defaults.
 */
@Serializable
internal data class RawSubscription(
    val status: Int,
    val store: Int,
    val productId: String = "",
    val expiresAt: String? = null,
    val startsAt: String? = null,
    val cancelledAt: String? = null,
    val willRenew: Boolean = false,
    val isGracePeriod: Boolean = false,
)
