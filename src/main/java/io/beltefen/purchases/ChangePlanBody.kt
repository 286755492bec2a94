/*
 * Serializable payload holding one required product identifier string.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class ChangePlanBody(val newProductId: String)
