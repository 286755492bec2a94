/*
 * Holds a video paywall background: a required url, with all other fields defaulting to null.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
public data class PaywallBackgroundVideo(
    val url: String,
    val posterUrl: String? = null,
    val loop: Boolean? = null,
    val muted: Boolean? = null,
    val overlay: String? = null,
)
