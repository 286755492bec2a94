package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Urgency banner: its kind ("trial", "discount", "limited", "lastChance"), an ISO-8601 deadline to
 * count down to, and its text; the screen shows it when it has a title or a body.
 */
@Serializable
data class PaywallUrgency(
    val kind: String? = null,
    val deadline: String? = null,
    val text: String? = null,
    val title: String? = null,
    val body: String? = null,
)
