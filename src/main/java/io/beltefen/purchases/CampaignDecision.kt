/*
 * Serializable decision whose fields all have defaults, so omitted keys decode as present=false,
 * null ids and an empty ruleReason.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class CampaignDecision(
    val present: Boolean = false,
    val paywallId: String? = null,
    val paywallIdentifier: String? = null,
    val campaignId: String? = null,
    val ruleReason: String = ""
)
