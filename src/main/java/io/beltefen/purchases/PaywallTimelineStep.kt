/*
 * One step in a paywall timeline's steps list, with title, optional subtitle and optional icon.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so serialized input may leave out any of them.
 */
@Serializable
data class PaywallTimelineStep(
    val title: String = "",
    val subtitle: String? = null,
    val icon: String? = null,
)
