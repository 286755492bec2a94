/*
 * Holds cta text and microtext, both null when absent from input.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
public data class PaywallTranslationCta(
    val text: String? = null,
    val microtext: String? = null,
)
