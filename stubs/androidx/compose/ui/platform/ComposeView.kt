// Stand-in for Jetpack Compose's Android ComposeView (androidx.compose.ui:ui for Android, which can't go on a Maven
// class path): an Android View that composes its content in a desktop Compose scene (ImageComposeScene) of the
// view's size, provides LocalContext, draws each rendered frame on its canvas and passes touches on to the scene.
package androidx.compose.ui.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Density

class ComposeView(context: Context) : View(context) {
    private var content: @Composable () -> Unit = {}
    private var scene: ImageComposeScene? = null
    private var frame: Bitmap? = null

    fun setContent(content: @Composable () -> Unit) {
        this.content = content
        scene?.let { compose(it) }
        invalidate()
    }

    private fun compose(scene: ImageComposeScene) {
        val content = content
        scene.setContent { CompositionLocalProvider(LocalContext provides context) { content() } }
    }

    // The scene has the view's size; a new size starts a new one.
    private fun scene(): ImageComposeScene? {
        val current = scene
        if (current != null && frame?.width == width && frame?.height == height) return current
        current?.close()
        if (width <= 0 || height <= 0) return null
        val metrics = resources.displayMetrics
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        return ImageComposeScene(width, height, Density(metrics.density, resources.configuration.fontScale))
            .also { scene = it; compose(it) }
    }

    override fun onDraw(canvas: Canvas) {
        val scene = scene() ?: return
        val frame = frame!!
        val pixels = IntArray(width * height)
        scene.render(SystemClock.uptimeMillis() * 1_000_000).toComposeImageBitmap().readPixels(pixels)
        frame.setPixels(pixels, 0, width, 0, 0, width, height)
        canvas.drawBitmap(frame, 0f, 0f, null)
        if (scene.hasInvalidations()) invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val scene = scene() ?: return false
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> PointerEventType.Press
            MotionEvent.ACTION_MOVE -> PointerEventType.Move
            MotionEvent.ACTION_UP -> PointerEventType.Release
            else -> return true
        }
        scene.sendPointerEvent(type, Offset(event.x, event.y), timeMillis = event.eventTime, type = PointerType.Touch)
        invalidate()
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scene?.close()
        scene = null
    }
}
