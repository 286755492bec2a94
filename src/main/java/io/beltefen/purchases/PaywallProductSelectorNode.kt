package io.beltefen.purchases

import kotlinx.serialization.Serializable

/** A selectable set of products, each rendered from an optional item template. */
@Serializable
internal data class PaywallProductSelectorNode(
    override val id: String = "",
    val productIds: List<String>? = null,
    val layout: String? = null,
    val defaultProductId: String? = null,
    @Serializable(with = PaywallNodeSerializer::class)
    val itemTemplate: PaywallNode? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
