package io.beltefen.purchases

import kotlinx.serialization.Serializable
import unnamed.PaywallEdgesSerializer

/**
 * Per-side edge insets.
 *
 * Each side may be set on its own; `all` is the fallback for any side
 * that is not set.
 */
@Serializable(with = PaywallEdgesSerializer::class)
data class PaywallEdges(
    val all: Double? = null,
    val top: Double? = null,
    val right: Double? = null,
    val bottom: Double? = null,
    val left: Double? = null,
) {

    /** Resolved bottom (or all-edge shortcut). */
    val bottomOrAll: Double get() = bottom ?: all ?: 0.0

    /** Resolved left edge with `all` fallback. */
    val leftOrAll: Double get() = left ?: all ?: 0.0
    /** Resolved right edge. */
    val rightOrAll: Double get() = right ?: all ?: 0.0
    /** Resolved top edge. */
    val topOrAll: Double get() = top ?: all ?: 0.0
}
