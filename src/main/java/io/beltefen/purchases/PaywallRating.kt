package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Store rating shown as social proof: stars out of five, the number of reviews and their label.
 */
@Serializable
data class PaywallRating(
    val stars: Double = 0.0,
    val count: Long? = null,
    val label: String? = null,
)
