/*
 * Serializable paywall divider node that holds only the inherited node properties.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with any key absent.
 */
@Serializable
data class PaywallDividerNode(
    override val id: String = "",
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
