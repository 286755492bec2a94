/*
 * Serializable entitlement record with an identifier, active flag and optional expiry string.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
public data class EntitlementInfo(
    val identifier: String,
    val isActive: Boolean,
    val expiresAt: String? = null,
)
