package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Timeline of [steps] under an optional [title].
 */
@Serializable
data class PaywallTimeline(
    val title: String? = null,
    val steps: List<PaywallTimelineStep> = emptyList(),
)
