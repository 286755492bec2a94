@file:JvmName("PaywallColors")

package unnamed

import androidx.compose.ui.graphics.Color

// Compose's Color is a Kotlin value class: Java sees it as a packed long and has no name for
// boxing it into the Color the Kotlin screens pass and take, or for its copy. PaywallRenderer
// (Java) goes through these two.

@JvmName("box")
fun boxColor(packed: Long): Color? = Color(packed.toULong())

@JvmName("withAlpha")
fun colorWithAlpha(color: Color?, alpha: Float): Color? = color!!.copy(alpha = alpha)
