package io.beltefen.purchases

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Style object for paywall elements.
 *
 * All fields are nullable; absent keys decode as `null`.
 */
@Serializable
public data class PaywallStyle(
  @Serializable(with = PaywallSizeSerializer::class)
  public val width: PaywallSize? = null,
  @Serializable(with = PaywallSizeSerializer::class)
  public val height: PaywallSize? = null,
  public val minWidth: Double? = null,
  public val maxWidth: Double? = null,
  public val minHeight: Double? = null,
  public val maxHeight: Double? = null,
  public val grow: Double? = null,
  public val alignSelf: String? = null,
  public val padding: PaywallEdges? = null,
  public val margin: PaywallEdges? = null,
  public val background: String? = null,
  public val backgroundGradient: PaywallGradient? = null,
  public val backgroundImage: PaywallBackgroundImage? = null,
  public val backgroundVideo: PaywallBackgroundVideo? = null,
  public val backgroundLottie: PaywallBackgroundLottie? = null,
  public val useThemeBackground: Boolean? = null,
  public val cornerRadius: PaywallCorners? = null,
  public val border: PaywallBorder? = null,
  public val shadow: PaywallShadow? = null,
  public val opacity: Double? = null,
  public val clip: Boolean? = null,
  public val fontFamily: String? = null,
  public val fontSize: Double? = null,
  public val fontWeight: String? = null,
  public val lineHeight: Double? = null,
  public val letterSpacing: Double? = null,
  public val color: String? = null,
  public val textAlign: String? = null,
  public val textTransform: String? = null,
  public val position: String? = null,
  public val top: Double? = null,
  public val right: Double? = null,
  public val bottom: Double? = null,
  public val left: Double? = null,
  public val zIndex: Double? = null,
) {
  object Serializer : KSerializer<PaywallStyle> by PaywallStyle.serializer()
}
