/*
 * Serializable offering with its packages and optional paywall; decoding requires only identifier
 * and displayName, and other fields fall back to defaults.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class RemoteOffering(
    val identifier: String,
    val displayName: String,
    val description: String? = null,
    val isCurrent: Boolean = false,
    val packages: List<RemoteOfferingPackage> = emptyList(),
    val paywall: PaywallResponse? = null,
)
