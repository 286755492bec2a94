/*
 * Serializable action; missing keys decode to an empty type and null for every other field.
 */
package io.beltefen.purchases

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class PaywallAction(
    val type: String = "",
    val productId: String? = null,
    val url: String? = null,
    val pageId: String? = null,
    val name: String? = null,
) {
    object PaywallActionSerializer : KSerializer<PaywallAction> by PaywallAction.serializer()
    object Serializer : KSerializer<PaywallAction> by PaywallActionSerializer
}
