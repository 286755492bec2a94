/*
 * Serializable top-level paywall description that groups the theme, an optional dark override,
 * variables, a root node, products, optional pages and nested translation maps.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes, with root built by
 * PaywallJsonUtils.createDefaultStack().
 */
@Serializable
data class PaywallTree(
    val version: Int = 2,
    val theme: PaywallTheme = PaywallTheme(),
    val darkTheme: PaywallThemeOverride? = null,
    val variables: Map<String, String>? = null,
    // Nodes are polymorphic, so they go through their own serializer.
    @Serializable(with = PaywallNodeSerializer::class)
    val root: PaywallNode = PaywallJsonUtils.createDefaultStack(),
    val products: List<PaywallProduct> = listOf(),
    val pages: List<PaywallPageNode>? = null,
    val translations: Map<String, Map<String, PaywallTreeTranslationEntry>>? = null
)
