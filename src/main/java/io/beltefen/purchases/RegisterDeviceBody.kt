/*
 * Serializable pairing of a push token with a platform string.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so both must be present.
 */
@Serializable
internal data class RegisterDeviceBody(
    val pushToken: String,
    val platform: String,
)
