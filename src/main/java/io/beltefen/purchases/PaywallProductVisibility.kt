package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Who sees a product; each null rule is skipped.
 */
@Serializable
data class PaywallProductVisibility(
    @get:JvmName("getIsNewUser") val isNewUser: Boolean? = null,
    val hasUsedTrial: Boolean? = null,
    val countries: List<String>? = null,
    val platforms: List<String>? = null,
    val daysSinceInstallMin: Int? = null,
    val daysSinceInstallMax: Int? = null,
)
