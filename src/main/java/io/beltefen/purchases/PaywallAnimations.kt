/*
 * Holds optional per-section paywall animations with stagger values for features and products;
 * kotlinx serialization fills absent fields with null.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallAnimations(
    val header: PaywallAnimation? = null,
    val features: PaywallAnimation? = null,
    val featureStagger: Int? = null,
    val products: PaywallAnimation? = null,
    val productStagger: Int? = null,
    val cta: PaywallAnimation? = null,
    val footer: PaywallAnimation? = null,
)
