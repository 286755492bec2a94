/*
 * Serializable body with a spend amount and an optional reason, which is null when absent.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class SpendBody(
    val amount: Double,
    val reason: String? = null,
)
