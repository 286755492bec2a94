/*
 * Paywall background image; deserialization requires url, and every other styling field defaults
 * to null when absent.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallBackgroundImage(
    val url: String,
    val overlay: String? = null,
    val position: String? = null,
    val size: String? = null,
    val blur: Double? = null,
    val opacity: Double? = null
)
