package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Timer node counting down to [endsAt] or over [durationSec].
 */
@Serializable
data class PaywallTimerNode(
    override val id: String = "",
    val endsAt: String? = null,
    val durationSec: Long? = null,
    val format: String? = null,
    val hideOnExpiry: Boolean? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
