package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Serializable so balances can be encoded and decoded with kotlinx.serialization.
 */
@Serializable
data class VirtualCurrencyBalance(
/** The virtual currency code. */
val code: String,
/** The display name of the virtual currency. */
val name: String,
/** The current balance of this virtual currency. */
val balance: Double,
)
