/*
 * Serializable exposure record; experimentId and variant default to null when omitted.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class ExposureBody(
    val appUserId: String,
    val outcome: String,
    val experimentId: String? = null,
    val variant: String? = null,
)
