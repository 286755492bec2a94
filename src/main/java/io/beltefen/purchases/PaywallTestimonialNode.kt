package io.beltefen.purchases

import kotlinx.serialization.Serializable

/** A testimonial node: a quote with its author, avatar and rating. */
@Serializable
data class PaywallTestimonialNode(
    override val id: String = "",
    val quote: String = "",
    val author: String? = null,
    val avatarUrl: String? = null,
    val rating: Double? = null,
    override val style: PaywallStyle? = null,
    override val visibleIf: PaywallVisibilityRule? = null,
    override val animation: PaywallAnimation? = null,
    override val onTap: PaywallAction? = null,
    override val haptic: String? = null,
) : PaywallNode()
