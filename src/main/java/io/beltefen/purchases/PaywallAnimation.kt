/*
 * Serializable animation; absent keys decode to type fade, null delay and null duration.
 */
package io.beltefen.purchases

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class PaywallAnimation(
    val type: String = "fade",
    val delay: Int? = null,
    val duration: Int? = null,
) {
    object PaywallAnimationSerializer : KSerializer<PaywallAnimation> by PaywallAnimation.serializer()
    object Serializer : KSerializer<PaywallAnimation> by PaywallAnimationSerializer
}
