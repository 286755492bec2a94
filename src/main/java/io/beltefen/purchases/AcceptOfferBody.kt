/*
 * Serializable wrapper carrying one required offer id string, with no default.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class AcceptOfferBody(
    val offerId: String
)
