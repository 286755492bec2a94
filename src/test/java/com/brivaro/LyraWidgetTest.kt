/*
 * Robolectric tests for the four home-screen widgets. WidgetBench places each widget on the shadow
 * app widget manager. The tests save the JSON state the JS side writes, redraw through
 * WidgetUpdater or a host call, then read text, tile counts, artwork bitmaps and started intents
 * from the inflated views. Each test saves its state before placing or refreshing, because a
 * widget draws from whatever the preferences hold at that moment. freshProcess clears the static
 * state that would otherwise carry over between tests.
 */
package com.brivaro

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brivaro.WidgetBench.app
import com.brivaro.WidgetBench.click
import com.brivaro.WidgetBench.place
import com.brivaro.WidgetBench.refresh
import com.brivaro.WidgetBench.save
import com.brivaro.WidgetBench.state
import com.brivaro.WidgetBench.types
import com.brivaro.WidgetBench.view
import com.facebook.react.bridge.JsMessage
import com.musicapp.lyra.MainActivity
import com.musicapp.lyra.MainApplication
import com.musicapp.lyra.R
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystem
import unnamed.BroadcastThrottle
import unnamed.LyraWidgetProvider

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ["com.brivaro"])
class LyraWidgetTest {
  @Before
  fun freshProcess() {
    // Robolectric keeps static fields from test to test; a new process starts without them. With
    // com.brivaro instrumented, the throttle reads Robolectric's clock, which idleFor moves on.
    LyraWidgetProvider::class.java.getDeclaredField("receiverRegistered").apply { isAccessible = true }.setBoolean(null, false)
    // The last broadcast is put 300 ms in the past so a test's first tap passes the throttle.
    // mediaButtonsOpenTheAppUntilJsRegisters shows that a tap 299 ms after the previous one is
    // dropped and a tap at 300 ms goes through.
    BroadcastThrottle.setLastBroadcastTime(ShadowSystem.currentTimeMillis() - 300)
    // WidgetHelper's broadcast manager and its initialized flag are static, so an earlier test's
    // registerEvents would otherwise still be in effect.
    WidgetHelper.localBroadcastManager = null
    WidgetHelper.setLocalBroadcastManagerInitialized(false)
  }

  @Test
  fun drawsEachTypeFromTheSavedState() {
    // The widgets are placed before any state is saved, so every type shows its no-state prompt,
    // not the state's copy.openApp text, which is "Open Lyra".
    val ids = types.map { place(it) }
    ids.forEach { assertEquals("Open Lyra and start listening", text(it, R.id.name)) }

    save(state())
    refresh()
    // The destructuring order follows WidgetBench.types: player, then the small, medium and large
    // history widgets.
    val (player, sm, md, lg) = ids
    // The player shows playingItem, which is item(1), "Paper Moons". The history widgets show
    // entries[0], "Night Drive", and the large one also shows its author.
    assertEquals("Paper Moons", text(player, R.id.name_single_line))
    assertEquals(View.VISIBLE, view(player).findViewById<View>(R.id.song_info_layout_single_line)!!.visibility)
    assertEquals("Night Drive", text(sm, R.id.name))
    assertEquals("Night Drive", text(md, R.id.name))
    assertEquals("Night Drive", text(lg, R.id.name_descr))
    assertEquals("Mara Vell", text(lg, R.id.description))
    // state() defaults to paused = true, so the player offers play.
    assertEquals(R.mipmap.ic_play_foreground, shadowOf(image(player, R.id.play_pause_button).drawable).createdFromResId)
    // The medium widget has 4 tiles in its first row and none in its second. The small one yields
    // 0, because row also returns 0 when the layout is absent.
    assertEquals(listOf(4, 0, 0), listOf(R.id.history_first_row_layout, R.id.history_second_row_layout).map { row(md, it) } + row(sm, R.id.history_first_row_layout))
    assertEquals(4, row(lg, R.id.history_second_row_layout))

    // Artwork: rounded corners, a circle for an artist; the background takes the artwork's dominant colour.
    val playerArt = bitmap(row(player, R.id.top_image_layout, 0))
    // The art is sized from the player's 110 dp height: 110 − 42 = 68, in pixels at Robolectric's
    // default density.
    assertEquals(110 - 42, playerArt.width)
    // The corner pixel is transparent because of the rounded corners, while (8, 8) lies inside
    // them and is opaque.
    assertEquals(0, Color.alpha(playerArt.getPixel(0, 0)))
    assertEquals(255, Color.alpha(playerArt.getPixel(8, 8)))
    val artistArt = bitmap(row(md, R.id.top_image_layout, 0))
    // Entry 0 is circular (0 % 3 == 0). For width w the point (w/8, w/8) is about 0.53w from the
    // centre, outside the 0.5w radius, so it is transparent.
    assertEquals(0, Color.alpha(artistArt.getPixel(artistArt.width / 8, artistArt.width / 8)))
    val playerBackground = bitmap(image(player, R.id.background))
    assertEquals(listOf(320, 110, 0), listOf(playerBackground.width, playerBackground.height, Color.alpha(playerBackground.getPixel(0, 0))))
    // The player's art is item(1)'s colour 0xFF2878C8, where blue 200 > 2 × red 40. The medium
    // widget's art is item(0)'s 0xFFC83232, where red 200 > 2 × blue 50.
    assertTrue(Color.blue(playerBackground.getPixel(160, 55)) > 2 * Color.red(playerBackground.getPixel(160, 55)))
    val mdBackground = bitmap(image(md, R.id.background)).getPixel(160, 100)
    assertTrue(Color.red(mdBackground) > 2 * Color.blue(mdBackground))

    // With isPro false every type switches to the locked view. Its background matches the widget's
    // dp size, its centre pixel is a fixed solid colour, and each type draws the premium image at
    // its own width.
    save(state(isPro = false))
    refresh()
    for ((id, type) in ids.zip(types)) {
      assertEquals("Go Premium", text(id, R.id.unlock_title))
      assertEquals("Every mix and every widget, without limits", text(id, R.id.unlock_description))
      val background = bitmap(image(id, R.id.background))
      assertEquals(listOf(type.widthDp, type.heightDp), listOf(background.width, background.height))
      assertEquals(0xFF4527A0.toInt(), background.getPixel(type.widthDp / 2, type.heightDp / 2))
    }
    assertEquals(listOf(55, 53, 80, 91), ids.map { bitmap(image(it, R.id.premium)).width })
  }

  @Test
  fun aShortHistoryKeepsItsTileSize() {
    // Only two entries are saved, so there are too few to fill the tile rows. The loop covers the
    // medium and large types, each paired with its own title view id.
    save(state().put("entries", JSONArray(listOf(WidgetBench.item(0), WidgetBench.item(1)))))
    for ((type, title) in types.drop(2).zip(listOf(R.id.name, R.id.name_descr))) {
      val id = place(type)
      val root = view(id) as ViewGroup
      WidgetBench.draw(id, type)
      for (viewId in listOf(title, R.id.top_image_layout, R.id.play_pause_button)) {
        // The child's bounds are turned into the root's coordinates, so a view pushed below the
        // widget's height shows up as bottom > root.height.
        val shown = root.findViewById<View>(viewId)!!.let { Rect(0, 0, it.width, it.height).apply { root.offsetDescendantRectToMyCoords(it, this) } }
        assertTrue("${type.provider.simpleName} $shown", !shown.isEmpty && shown.bottom <= root.height)
      }
    }
  }

  @Test
  fun mediaButtonsOpenTheAppUntilJsRegisters() {
    val player = place(types[0])
    // No JS listener is registered, so the tap opens the app with the action as a deep link
    // instead of broadcasting it.
    click(player, R.id.play_pause_button)
    assertEquals("lyramusic://app/play", opened())

    idleFor(299)
    click(player, R.id.next_button)
    // Only 299 ms have passed since the play tap, so the throttle drops this tap and no activity
    // starts.
    assertNull(opened())
    idleFor(1)
    click(player, R.id.next_button)
    assertEquals("lyramusic://app/playNext", opened())
    idleFor(300)
    click(player, R.id.previous_button)
    assertEquals("lyramusic://app/playPrevious", opened())
  }

  @Test
  fun tilesAndPlayerOpenTheirLinks() {
    save(state())
    val player = place(types[0])
    val md = place(types[2])
    // Tile 1 opens t2, not t1: the tiles start at entries[1] because entries[0] fills the top
    // layout.
    row(md, R.id.history_first_row_layout, 1).performClick()
    assertEquals("lyramusic://app/track/t2", opened())
    click(md, R.id.top_layout)
    assertEquals("lyramusic://app/track/t0", opened())
    click(player, R.id.top_layout)
    // The player's top layout opens the app root, not the playing item's link.
    assertEquals("lyramusic://app", opened())

    save(state(isPro = false))
    refresh()
    // In the locked view the whole widget opens the pro link.
    click(player, R.id.full_layout)
    assertEquals("lyramusic://app/pro", opened())
  }

  @Test
  fun jsSideGetsWidgetActionsAndWidgetsFollowIt() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = (app as MainApplication).reactNativeHost.reactInstanceManager
    // Once JS registers, play/pause taps go to JS as "onReceive" events instead of opening the
    // app.
    host.callMethod("WidgetHelper", "registerEvents")
    save(state(paused = false))
    val ids = types.map { place(it) }
    // The saved state has paused = false, so the player offers pause.
    assertEquals(R.mipmap.ic_pause_foreground, shadowOf(image(ids[0], R.id.play_pause_button).drawable).createdFromResId)
    click(ids[0], R.id.play_pause_button)
    assertEquals(JsMessage("event", "onReceive", "pause"), host.currentReactContext!!.jsMessages.last())
    click(ids[0], R.id.top_layout)
    assertEquals("lyramusic://app/openPlayer", opened())

    save(state(isPro = false))
    // A JS call to updateWidget redraws every widget from the newly saved locked state once the
    // main looper runs.
    host.callMethod("WidgetHelper", "updateWidget")
    shadowOf(Looper.getMainLooper()).idle()
    ids.forEach { assertEquals("Go Premium", text(it, R.id.unlock_title)) }

    // Once the activity is gone the widgets show play again and taps open the app.
    save(state(paused = false))
    // Destroying the activity must leave the widgets showing play even though the saved state
    // still has paused = false.
    activity.pause().stop().destroy()
    shadowOf(Looper.getMainLooper()).idle()
    ids.forEach { assertNotNull(view(it).findViewById(R.id.play_pause_button)) }
    assertEquals(R.mipmap.ic_play_foreground, shadowOf(image(ids[0], R.id.play_pause_button).drawable).createdFromResId)
    // The throttle window must pass since the last tap, so the next tap is not dropped.
    idleFor(300)
    val messages = host.currentReactContext!!.jsMessages.size
    click(ids[0], R.id.play_pause_button)
    assertEquals("lyramusic://app/play", opened())
    // The JS message count is unchanged, so the tap went to the app and not to JS.
    assertEquals(messages, host.currentReactContext!!.jsMessages.size)
  }

  @Test
  fun aBadStateLeavesTheWidgetAsItWas() {
    save(state())
    val md = place(types[2])
    // Entry 0 loses its title. The refresh must then keep the previous drawing: the same name and
    // the same 4 tiles.
    save(state().apply { getJSONArray("entries").getJSONObject(0).remove("title") })
    refresh()
    assertEquals("Night Drive", text(md, R.id.name))
    assertEquals(4, row(md, R.id.history_first_row_layout))
  }

  @Test
  fun aHistoryWithoutEntriesShowsTheOpenAppPrompt() {
    save(state())
    // drop(1) skips the player; only the history widgets show copy.openApp when entries is empty.
    val ids = types.drop(1).map { place(it) }
    save(state().put("entries", JSONArray()))
    refresh()
    ids.forEach { assertEquals("Open Lyra", text(it, R.id.name)) }
  }

  private fun text(id: Int, viewId: Int) = view(id).findViewById<TextView>(viewId)!!.text.toString()

  private fun image(id: Int, viewId: Int) = view(id).findViewById<ImageView>(viewId)!!

  private fun bitmap(view: View): Bitmap = ((view as ImageView).drawable as BitmapDrawable).bitmap

  /**
   * The result is 0 both for an empty layout and for a widget whose view has no such layout.
   */
  private fun row(id: Int, viewId: Int) = view(id).findViewById<ViewGroup>(viewId)?.childCount ?: 0

  private fun row(id: Int, viewId: Int, index: Int): View = view(id).findViewById<ViewGroup>(viewId)!!.getChildAt(index)

  /**
   * Runs the main looper's tasks due within the span and moves Robolectric's clock on by it.
   */
  private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  /** The deep link of the next activity started, checked to open MainActivity. */
  private fun opened(): String? = shadowOf(app).nextStartedActivity?.let {
    // Every deep link must resolve to MainActivity, not just carry the expected data.
    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(it, 0)!!.activityInfo.name)
    it.dataString
  }
}
