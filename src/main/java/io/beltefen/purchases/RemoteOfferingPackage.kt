/*
 * Serializable offering package listing its products; a missing displayOrder decodes as 0 and
 * missing products as an empty list.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class RemoteOfferingPackage(
    val identifier: String,
    val displayName: String,
    val description: String? = null,
    val displayOrder: Int = 0,
    val products: List<RemoteOfferingProduct> = emptyList(),
)
