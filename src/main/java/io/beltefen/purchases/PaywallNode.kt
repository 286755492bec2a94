package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * A single element of a paywall, serialized by the custom
 * [PaywallNodeSerializer].
 */
@Serializable(with = PaywallNodeSerializer::class)
public sealed class PaywallNode {
    /**
     * Every node subclass must override these shared fields, as PaywallLottieNode does.
     */
    public abstract val id: String
    public abstract val style: PaywallStyle?
    public abstract val visibleIf: PaywallVisibilityRule?
    public abstract val animation: PaywallAnimation?
    public abstract val onTap: PaywallAction?
    public abstract val haptic: String?
}
