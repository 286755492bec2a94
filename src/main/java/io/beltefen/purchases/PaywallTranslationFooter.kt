/*
 * Holds the footer's restore text, which defaults to null when omitted.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
public data class PaywallTranslationFooter(
    val restoreText: String? = null,
)
