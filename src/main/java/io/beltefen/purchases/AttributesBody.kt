/*
 * Serializable wrapper holding a required map from string attribute keys to string values.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class AttributesBody(
    val attributes: Map<String, String>
)
