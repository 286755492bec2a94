/*
 * Holds header title and subtitle text; either may be omitted and null.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
public data class PaywallTranslationHeader(
    val title: String? = null,
    val subtitle: String? = null,
)
