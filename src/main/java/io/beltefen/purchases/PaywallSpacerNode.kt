/*
 * Serializable paywall node subtype that holds only the shared node properties.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so each key may be left out when decoding.
 */
@Serializable
data class PaywallSpacerNode(
    override val id: String = "",
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
