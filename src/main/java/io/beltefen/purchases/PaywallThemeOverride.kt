/*
 * Holds theme values for dark mode or for a single page, and merges them over a base PaywallTheme.
 * applyTo is the only merge path. It copies the base and replaces each field whose override is
 * non-null, so an override can never reset a base value back to null.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Theme values that replace a base theme's (dark mode, one page); null keeps the base value.
 */
@Serializable
data class PaywallThemeOverride(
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
    val backgroundType: String? = null,
    val backgroundImage: PaywallBackgroundImage? = null,
    val backgroundGradient: PaywallGradient? = null,
    val backgroundVideo: PaywallBackgroundVideo? = null,
    val backgroundLottie: PaywallBackgroundLottie? = null,
) {
    /**
     * The merge works field by field. For example, an override with only primaryColor set, applied
     * to a theme that has a background, keeps that background and changes only the primary colour.
     * Object fields such as backgroundGradient replace the base object whole rather than merging
     * into it. A field added to both classes must also be added here, or its override is silently
     * dropped.
     */
    fun applyTo(theme: PaywallTheme): PaywallTheme = theme.copy(
        background = background ?: theme.background,
        textColor = textColor ?: theme.textColor,
        primaryColor = primaryColor ?: theme.primaryColor,
        buttonTextColor = buttonTextColor ?: theme.buttonTextColor,
        cardBackground = cardBackground ?: theme.cardBackground,
        cardBorderRadius = cardBorderRadius ?: theme.cardBorderRadius,
        buttonBorderRadius = buttonBorderRadius ?: theme.buttonBorderRadius,
        titleSize = titleSize ?: theme.titleSize,
        titleWeight = titleWeight ?: theme.titleWeight,
        subtitleSize = subtitleSize ?: theme.subtitleSize,
        featureSize = featureSize ?: theme.featureSize,
        backgroundType = backgroundType ?: theme.backgroundType,
        backgroundImage = backgroundImage ?: theme.backgroundImage,
        backgroundGradient = backgroundGradient ?: theme.backgroundGradient,
        backgroundVideo = backgroundVideo ?: theme.backgroundVideo,
        backgroundLottie = backgroundLottie ?: theme.backgroundLottie,
    )
}
