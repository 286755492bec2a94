package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * A group of mutually-exclusive plan tabs the renderer shows one at a time.
 */
@Serializable
data class PaywallTabs(
    val tabs: List<PaywallTab> = emptyList(),
    /** Index of the tab selected by default - default 0. */
    val defaultIndex: Int = 0,
)
