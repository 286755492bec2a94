/*
 * Decodable model of an entitlements payload, nesting an optional RawSubscription.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the payload still decode.
 */
@Serializable
internal data class RawEntitlementsResponse(
    val userId: String? = null,
    val isPremium: Boolean = false,
    val entitlements: List<String> = emptyList(),
    val subscription: RawSubscription? = null,
)
