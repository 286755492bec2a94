package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Translated texts of one node of a tree paywall, keyed by node id; null keeps the node's own.
 */
@Serializable
data class PaywallTreeTranslationEntry(
    val text: String? = null,
    val microtext: String? = null,
    val label: String? = null,
)
