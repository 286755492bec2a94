/*
 * Serializable action needing only type; a missing label decodes as empty, and url and
 * newProductId as null.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class CustomerCenterAction(
    val type: String,
    val label: String = "",
    val url: String? = null,
    val newProductId: String? = null,
)
