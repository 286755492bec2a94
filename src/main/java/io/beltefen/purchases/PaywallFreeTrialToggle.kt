package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Free-trial toggle with a label, an optional sublabel, its default state and the product ids
 * used when it is on or off.
 */
@Serializable
data class PaywallFreeTrialToggle(
    val label: String = "Not sure yet? Enable free trial",
    val sublabel: String? = null,
    val defaultOn: Boolean = true,
    val onProductId: String? = null,
    val offProductId: String? = null,
)
