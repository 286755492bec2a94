package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * A product configuration within a paywall.
 *
 * @property identifier Product identifier.
 * @property label Label text for the product.
 * @property sublabel Optional sublabel text.
 * @property badge Optional badge label.
 * @property highlight Whether this product is highlighted.
 * @property visibility Optional visibility rule for this product.
 * @property featureMatches Optional map of feature names to match flags.
 * @property trialDays Optional trial length in days.
 * @property price Optional price text.
 */
@Serializable
public data class PaywallProduct(
    val identifier: String = "",
    val label: String = "",
    val sublabel: String? = null,
    val badge: String? = null,
    val highlight: Boolean = false,
    val visibility: PaywallProductVisibility? = null,
    val featureMatches: Map<String, Boolean>? = null,
    val trialDays: Int? = null,
    val price: String? = null,
)
