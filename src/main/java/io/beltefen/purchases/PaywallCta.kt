package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * The call-to-action button: its text, its shape ("rounded", "pill" or "square") and the small
 * print under it.
 */
@Serializable
data class PaywallCta(
    val text: String = "",
    val shape: String? = null,
    val microtext: String? = null,
)
