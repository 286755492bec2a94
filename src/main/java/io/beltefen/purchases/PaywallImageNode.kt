package io.beltefen.purchases

import kotlinx.serialization.Serializable

/** An image node. */
@Serializable
data class PaywallImageNode(
    override val id: String = "",
    val url: String = "",
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
