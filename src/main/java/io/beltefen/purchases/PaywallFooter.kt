package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Footer with restore text and terms/privacy URLs.
 */
@Serializable
data class PaywallFooter(
    val restoreText: String? = null,
    val termsUrl: String? = null,
    val privacyUrl: String? = null,
)
