/*
 * Paywall border; absent width, color and style decode to their defaults.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
public data class PaywallBorder(
    val width: Double = 1.0,
    val color: String = "#000000",
    val style: String? = null,
)
