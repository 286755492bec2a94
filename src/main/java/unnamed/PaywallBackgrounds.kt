/*
 * The paywall background a theme names: a gradient, a Lottie animation or a video, over the
 * fallback colour. The Kotlin form of PaywallBackgroundsKt (compiled Compose, out of the build).
 * No Lottie or video player runs here: their poster image stands in, over the fallback colour
 * and under the overlay, as the players draw them.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import io.beltefen.purchases.PaywallGradient
import io.beltefen.purchases.PaywallTheme

/** Any other type, or a type without its payload, draws nothing. */
@Composable
fun DynamicBackground(theme: PaywallTheme, fallback: Color) {
    when (theme.backgroundType) {
        "gradient" -> theme.backgroundGradient?.let { GradientBackground(it, fallback) }
        "lottie" -> theme.backgroundLottie?.let { PosterBackground(it.posterUrl, it.overlay, fallback) }
        "video" -> theme.backgroundVideo?.let { PosterBackground(it.posterUrl, it.overlay, fallback) }
    }
}

@Composable
private fun GradientBackground(gradient: PaywallGradient, fallback: Color) {
    Box(Modifier.fillMaxSize().background(gradientBrush(gradient, fallback)))
}

/** The gradient's two colours (fallback where one can't be parsed) along its angle. */
internal fun gradientBrush(gradient: PaywallGradient, fallback: Color): Brush {
    // Each point from gradientForAngle is scaled by 4000, so (0.5, 1.0) becomes Offset(2000, 4000).
    val (start, end) = PaywallRenderer.gradientForAngle(gradient.angle)
    return Brush.linearGradient(
        listOf(PaywallRenderer.parseColor(gradient.from, fallback), PaywallRenderer.parseColor(gradient.to, fallback)),
        Offset(start.first * 4000f, start.second * 4000f),
        Offset(end.first * 4000f, end.second * 4000f),
    )
}

@Composable
private fun PosterBackground(posterUrl: String?, overlay: String?, fallback: Color) {
    Box(Modifier.fillMaxSize().background(fallback)) {
        if (posterUrl != null) {
            AsyncImage(model = posterUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        if (overlay != null) {
            Box(Modifier.fillMaxSize().background(PaywallRenderer.parseColor(overlay)))
        }
    }
}
