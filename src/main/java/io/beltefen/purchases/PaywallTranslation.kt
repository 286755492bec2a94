/*
 * Collects the optional header, feature, product, cta and footer sections; null defaults let
 * decoding succeed when any section is missing.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
public data class PaywallTranslation(
    val header: PaywallTranslationHeader? = null,
    val features: List<PaywallTranslationText>? = null,
    val products: List<PaywallTranslationProduct>? = null,
    val cta: PaywallTranslationCta? = null,
    val footer: PaywallTranslationFooter? = null,
)
