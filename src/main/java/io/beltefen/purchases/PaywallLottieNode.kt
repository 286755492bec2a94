package io.beltefen.purchases

import kotlinx.serialization.Serializable

/** A Lottie animation node. */
@Serializable
public data class PaywallLottieNode(
    override val id: String = "",
    public val url: String = "",
    public val posterUrl: String? = null,
    public val loop: Boolean? = null,
    public val autoplay: Boolean? = null,
    public val speed: Double? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
