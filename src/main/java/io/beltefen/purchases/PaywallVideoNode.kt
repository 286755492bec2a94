package io.beltefen.purchases

import kotlinx.serialization.Serializable

/** A video node. */
@Serializable
data class PaywallVideoNode(
    override val id: String = "",
    val url: String = "",
    val posterUrl: String? = null,
    val loop: Boolean? = null,
    val muted: Boolean? = null,
    val autoplay: Boolean? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
