package io.beltefen.purchases

import kotlinx.serialization.Serializable

/** A single product display. */
@Serializable
internal data class PaywallProductNode(
    override val id: String = "",
    val productId: String = "",
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
