/*
 * Serializable value pairing a string identifier with the Product it wraps.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class Package(
    val identifier: String,
    val product: Product,
)
