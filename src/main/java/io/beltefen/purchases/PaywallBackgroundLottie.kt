/*
 * Holds a Lottie paywall background: a required url, with every other setting null unless given.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
public data class PaywallBackgroundLottie(
    val url: String,
    val posterUrl: String? = null,
    val autoplay: Boolean? = null,
    val loop: Boolean? = null,
    val speed: Double? = null,
    val overlay: String? = null,
)
