/*
 * Serializable pair of a product's provider and productId; both fields are required.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class RemoteOfferingProduct(
    val provider: String,
    val productId: String,
)
