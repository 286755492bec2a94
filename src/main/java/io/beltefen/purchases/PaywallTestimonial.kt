package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * A single social-proof testimonial.
 */
@Serializable
data class PaywallTestimonial(
    val quote: String,
    val author: String? = null,
    val avatarUrl: String? = null,
    val rating: Double? = null,
)
