package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Feature row bullet — icon name + text.
 */
@Serializable
data class PaywallFeature(
    val icon: String = "check",
    val text: String = "",
)
