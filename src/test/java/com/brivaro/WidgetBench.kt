package com.brivaro

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.musicapp.lyra.R
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.WidgetUpdater

/**
 * Test helper: places the widgets on Robolectric's home screen (its app widget manager), saves the
 * state the JS side writes for them and draws a placed widget to a bitmap.
 */
object WidgetBench {
  class Type(val provider: Class<out AppWidgetProvider>, val layout: Int, val widthDp: Int, val heightDp: Int)

  val types = listOf(
    Type(LyraWidgetPlayer::class.java, R.layout.lyra_widget_player, 320, 110),
    Type(LyraWidgetHistorySm::class.java, R.layout.lyra_widget_history_sm, 160, 160),
    Type(LyraWidgetHistoryMd::class.java, R.layout.lyra_widget_history_md, 320, 200),
    Type(LyraWidgetHistoryLg::class.java, R.layout.lyra_widget_history_lg, 320, 320)
  )
  private val tracks = listOf("Night Drive", "Paper Moons", "Low Tide", "Glass Hours", "Northbound",
    "Static Bloom", "Slow Orbit", "Cold Coffee", "Late Trains")
  private val colors = intArrayOf(0xFFC83232.toInt(), 0xFF2878C8.toInt(), 0xFF28A050.toInt(), 0xFFE0A020.toInt(),
    0xFF8040C0.toInt(), 0xFF20A0A0.toInt(), 0xFFD06090.toInt(), 0xFF607080.toInt(), 0xFFA06030.toInt())

  val app: Application get() = RuntimeEnvironment.getApplication()
  val manager: AppWidgetManager get() = AppWidgetManager.getInstance(app)

  /** Places a widget of the type, as the launcher does, and reports its size; returns its id. */
  fun place(type: Type): Int {
    val id = shadowOf(manager).createWidget(type.provider, type.layout)
    manager.updateAppWidgetOptions(id, Bundle().apply {
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, type.widthDp)
      putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, type.widthDp)
      putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, type.heightDp)
      putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, type.heightDp)
    })
    return id
  }

  fun view(id: Int): View = shadowOf(manager).getViewFor(id)

  fun click(id: Int, viewId: Int) {
    view(id).findViewById<View>(viewId)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** A state as the JS side saves it: nine entries (every third an artist), the playing item and the texts. */
  fun state(isPro: Boolean = true, paused: Boolean = true): JSONObject = JSONObject()
    .put("entries", JSONArray(tracks.indices.map { item(it) }))
    .put("playingItem", item(1).put("author", "The Harbour Lights"))
    .put("copy", JSONObject().put("openApp", "Open Lyra").put("pro1", "Go Premium")
      .put("pro2", "Every mix and every widget, without limits").put("pro3", "Every mix"))
    .put("isPro", isPro)
    .put("paused", paused)

  fun item(index: Int): JSONObject {
    val art = File(app.cacheDir, "art$index.png")
    val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(colors[index]) }
    art.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val item = JSONObject().put("ident", "t$index").put("imageUrl", art.path).put("title", tracks[index])
      .put("link", "lyramusic://app/track/t$index").put("circular", index % 3 == 0)
    return if (index == 0) item.put("author", "Mara Vell") else item
  }

  /** Saves the state where the widgets read it. */
  fun save(state: Any) {
    app.getSharedPreferences("group.musicapp.lyra", Context.MODE_PRIVATE).edit()
      .putString("streamingWidgetState", state.toString()).commit()
  }

  /** Redraws every placed widget. */
  fun refresh() {
    WidgetUpdater.updateWidgets(app)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** The widget as the home screen shows it, at its size. */
  fun draw(id: Int, type: Type): Bitmap {
    val density = app.resources.displayMetrics.density
    val width = (type.widthDp * density).toInt()
    val height = (type.heightDp * density).toInt()
    val view = view(id)
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, width, height)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.DKGRAY)
    view.draw(Canvas(bitmap))
    return bitmap
  }
}
