/*
 * Serializable confirmation payload in which only appUserId and the integer providerType are
 * required and every other field may be left out.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * When decoding, absent keys fall back to null, and providerData maps each key to a raw JSON value
 * of any shape.
 */
@Serializable
data class ConfirmRequest(
    val appUserId: String,
    val providerType: Int,
    val transactionId: String? = null,
    val originalTransactionId: String? = null,
    val productId: String? = null,
    val receipt: String? = null,
    val providerData: Map<String, JsonElement>? = null,
)
