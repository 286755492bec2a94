/*
 * Serializable wrapper around a single required app user id string.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class AppUserBody(
    val appUserId: String
)
