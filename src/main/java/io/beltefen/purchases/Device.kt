/*
 * Serializable device record of ID, push token and platform, which defaults to android.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class Device(
    val id: String = "",
    val pushToken: String = "",
    val platform: String = "android",
)
