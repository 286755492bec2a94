package io.beltefen.purchases

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Size of a paywall element: a fixed pixel value, fill, hug the content, or a percentage.
 */
@Serializable(with = PaywallSizeSerializer::class)
data class PaywallSize(
    val kind: Kind,
    val px: Double? = null,
    val percent: Double? = null,
) {
    enum class Kind { FIXED, FILL, HUG, PERCENT }

    companion object {
        /**
         * fixed sets only px and percent sets only percent; the other value stays null.
         */
        fun fixed(px: Double): PaywallSize = PaywallSize(Kind.FIXED, px, null)
        fun fill(): PaywallSize = FILL
        fun hug(): PaywallSize = HUG
        fun percent(p: Double): PaywallSize = PaywallSize(Kind.PERCENT, null, p)

        /**
         * FILL and HUG carry no numbers, so each factory call shares one instance. Data-class
         * equality still matches copies built separately.
         */
        private val FILL = PaywallSize(Kind.FILL)
        private val HUG = PaywallSize(Kind.HUG)
    }
}
