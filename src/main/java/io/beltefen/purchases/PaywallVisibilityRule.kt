/*
 * Holds optional paywall targeting fields, serializable with kotlinx.serialization, and converts
 * them to a PaywallProductVisibility. Every field defaults to null, so any may be absent from
 * input.
 */
package io.beltefen.purchases

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class PaywallVisibilityRule(
    val isNewUser: Boolean? = null,
    val hasUsedTrial: Boolean? = null,
    val countries: List<String>? = null,
    val platforms: List<String>? = null,
    val daysSinceInstallMin: Int? = null,
    val daysSinceInstallMax: Int? = null,
    val isSubscribed: Boolean? = null,
    val locales: List<String>? = null,
) {
    object PaywallVisibilityRuleSerializer : KSerializer<PaywallVisibilityRule> by PaywallVisibilityRule.serializer()
    /**
     * Both objects delegate to the generated serializer, so they encode identically.
     */
    object Serializer : KSerializer<PaywallVisibilityRule> by PaywallVisibilityRuleSerializer

    /**
     * Passes six fields by position, so their order must match PaywallProductVisibility's
     * parameters; isSubscribed and locales are not passed on.
     */
    internal fun toProductVisibility(): PaywallProductVisibility = PaywallProductVisibility(
        isNewUser,
        hasUsedTrial,
        countries,
        platforms,
        daysSinceInstallMin,
        daysSinceInstallMax,
    )
}
