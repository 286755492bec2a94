package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Colours, corner radii, type sizes and background of a paywall. Unset values leave the screen's
 * own defaults in place.
 */
@Serializable
data class PaywallTheme(
    val background: String? = null,
    val textColor: String? = null,
    val primaryColor: String? = null,
    val buttonTextColor: String? = null,
    val cardBackground: String? = null,
    val cardBorderRadius: Double? = null,
    val buttonBorderRadius: Double? = null,
    val titleSize: Double? = null,
    val titleWeight: String? = null,
    val subtitleSize: Double? = null,
    val featureSize: Double? = null,
    /** "image", "gradient", "video" or "lottie"; anything else is a solid background. */
    val backgroundType: String? = null,
    val backgroundImage: PaywallBackgroundImage? = null,
    val backgroundGradient: PaywallGradient? = null,
    val backgroundVideo: PaywallBackgroundVideo? = null,
    val backgroundLottie: PaywallBackgroundLottie? = null,
)
