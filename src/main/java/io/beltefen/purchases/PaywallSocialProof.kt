/*
 * Serializable paywall social-proof data: a rating, testimonials and user-count text.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * All fields default to null, so any of them may be left out when decoding.
 */
@Serializable
data class PaywallSocialProof(
    val rating: PaywallRating? = null,
    val testimonials: List<PaywallTestimonial>? = null,
    val userCountText: String? = null,
)
