/*
 * Serializable wrapper for one translated string, which stays null when absent from the input.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallTranslationText(
    val text: String? = null
)
