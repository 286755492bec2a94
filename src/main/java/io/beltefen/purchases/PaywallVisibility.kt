package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Which sections a paywall shows; false hides a section, null leaves it shown.
 */
@Serializable
data class PaywallVisibility(
    val closeButton: Boolean? = null,
    val subtitle: Boolean? = null,
    val features: Boolean? = null,
    val products: Boolean? = null,
    val socialProof: Boolean? = null,
    val footer: Boolean? = null,
)
