/*
 * Holds optional corner radii and works out each corner's effective radius, taking the corner's
 * own value first and then the shared one.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable
import unnamed.PaywallCornersSerializer

/**
 * Per-corner radius. `all` acts as the default and can be overridden
 * per-corner. A corner with neither its own value nor `all` gets a
 * radius of 0.
 */
@Serializable(with = PaywallCornersSerializer::class)
data class PaywallCorners(
    val all: Double? = null,
    val topLeft: Double? = null,
    val topRight: Double? = null,
    val bottomRight: Double? = null,
    val bottomLeft: Double? = null,
) {
    /**
     * Example: all = 8.0 and topLeft = 12.0 give topLeftRadius 12.0 and topRightRadius 8.0.
     */
    val topLeftRadius: Double get() = topLeft ?: all ?: 0.0
    val topRightRadius: Double get() = topRight ?: all ?: 0.0
    val bottomRightRadius: Double get() = bottomRight ?: all ?: 0.0
    val bottomLeftRadius: Double get() = bottomLeft ?: all ?: 0.0
}
