package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * A page in a multi-page paywall.
 *
 * @property id Page identifier.
 * @property name Optional page name.
 * @property root Root node of this page.
 * @property themeOverride Per-page theme override.
 */
@Serializable
public data class PaywallPageNode(
    val id: String = "",
    val name: String? = null,
    val root: PaywallNode = PaywallJsonUtils.createDefaultStack(),
    val themeOverride: PaywallThemeOverride? = null,
)
