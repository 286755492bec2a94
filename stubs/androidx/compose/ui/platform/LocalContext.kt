// Stand-in for Jetpack Compose's Android-only LocalContext (androidx.compose.ui:ui for Android, which
// can't go on a Maven class path): the same composition local, for the desktop Compose the screens
// compile against. Whoever hosts the composition provides the Android Context, as the Android
// ComposeView does.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
