/*
 * Serializable request body that pairs an anonymous app user id with an identified one.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class LoginRequest(val anonymousAppUserId: String, val identifiedAppUserId: String)
