package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * A two-color gradient with an optional angle.
 */
@Serializable
data class PaywallGradient(
    val from: String,
    val to: String,
    val angle: Double = 0.0,
)
