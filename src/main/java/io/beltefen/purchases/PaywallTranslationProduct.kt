/*
 * Serializable translated product strings; any field may be omitted and then stays null.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallTranslationProduct(
    val label: String? = null,
    val sublabel: String? = null,
    val badge: String? = null
)
