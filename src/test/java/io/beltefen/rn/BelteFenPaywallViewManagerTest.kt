/*
 * Drives the React Native view manager registered as "BelteFenPaywallView" the way the bridge
 * would. It creates the view with tag 11, sets its props as a map, lays it out at 360 by 720 and
 * draws it into bitmaps. Taps are aimed at pixels of known colours found in those bitmaps. The
 * resulting view events are read from the React context's recorded JS messages. The second prop
 * update passes only variablesJson.
 */
package io.beltefen.rn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.facebook.react.bridge.JsMessage
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.musicapp.lyra.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.PaywallView
import java.time.Duration

/** The JS side mounts <BelteFenPaywallView .../> through the host, as React Native does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class BelteFenPaywallViewManagerTest {
    /**
     * Opaque ARGB values that find compares pixel by pixel, so they must match the drawn colours
     * exactly.
     */
    private val card = 0xFF2E7D32.toInt()
    private val accent = 0xFFE0457B.toInt()
    private val document = javaClass.getResource("/paywall-document.json")!!.readText()

    @Test
    fun propsShowThePaywallAndTapsReachJsAsViewEvents() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val host = app.reactNativeHost.reactInstanceManager
        val js = host.createReactContext()
        @Suppress("UNCHECKED_CAST")
        val manager = host.getViewManager("BelteFenPaywallView") as ViewManager<PaywallView, *>
        // The tag 11 comes back as the event target, as the Double 11.0.
        val view = manager.createView(11, ThemedReactContext(js, app))
        // The first variables value is cut-off JSON; the frame drawn with it is the baseline that
        // the valid nested variables must change.
        manager.updateProperties(view, mapOf(
            "identifier" to "spring_sale", "documentJson" to document, "variablesJson" to "{\"user\": ",
            "locale" to "en", "userContextJson" to "{\"isNewUser\": true, \"country\": \"DE\"}",
        ))
        // Measuring and laying out at exactly the bitmap size keeps pixel coordinates and touch
        // coordinates the same.
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 360, 720)

        val plain = draw(view)
        // Nested variables fill {{user.name}}.
        manager.updateProperties(view, mapOf("variablesJson" to "{\"user\": {\"name\": \"Ada\"}, \"n\": null}"))
        val frame = draw(view)
        assertFalse("the nested variable changes nothing", frame.sameAs(plain))
        // The top-left corner shows the opaque background colour.
        assertEquals(0xFF101018.toInt(), frame.getPixel(5, 5))

        // The unselected monthly card, then the CTA, the lowest part in the accent colour.
        tap(view, find(frame, card, fromBottom = false))
        tap(view, find(draw(view), accent, fromBottom = true))
        // Exactly one view event exists after both taps, so selecting the card emits none.
        val purchase = js.jsMessages.single { it.kind == "viewEvent" }
        assertEquals(JsMessage("viewEvent", "topPurchase", mapOf("productId" to "monthly", "identifier" to "monthly", "target" to 11.0)), purchase)

        // The ✕ at the top end.
        tap(view, 360 - 28 to 30)
        assertEquals(JsMessage("viewEvent", "topDismiss", mapOf("target" to 11.0)), js.jsMessages.last())
    }

    // Frames as the display draws them while the entrance animations run.
    private fun draw(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(360, 720, Bitmap.Config.ARGB_8888)
        // Each of the four rounds advances the main looper by 300 ms and redraws, so the returned
        // bitmap shows the view 1.2 s in.
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            view.draw(Canvas(bitmap))
        }
        return bitmap
    }

    /**
     * Returns the first exact-colour pixel in scan order, moved 8 px right and 8 px inward
     * vertically so the tap lands inside the shape; scanning from the bottom, a hit at (20, 650)
     * gives (28, 642).
     */
    private fun find(bitmap: Bitmap, color: Int, fromBottom: Boolean): Pair<Int, Int> {
        val rows = if (fromBottom) (bitmap.height - 1 downTo 0) else (0 until bitmap.height)
        for (y in rows) for (x in 0 until bitmap.width) if (bitmap.getPixel(x, y) == color) return x + 8 to y + if (fromBottom) -8 else 8
        throw AssertionError("no pixel of ${Integer.toHexString(color)}")
    }

    private fun tap(view: View, at: Pair<Int, Int>) {
        val time = SystemClock.uptimeMillis()
        val (x, y) = at.first.toFloat() to at.second.toFloat()
        // Down and up share a down time and a position and come 50 ms apart, so the view sees a
        // simple tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }
}
