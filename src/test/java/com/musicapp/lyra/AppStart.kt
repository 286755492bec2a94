package com.musicapp.lyra

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import com.brivaro.WidgetBench
import com.facebook.react.ReactInstanceManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * The README's start command: boots the app in Robolectric, its host. MainApplication and the activity come from
 * the manifest (-Dlyra.link=<deep link> becomes the launch intent); prints the modules, the view managers and
 * every message the JS side receives. -Dlyra.paywall=<paywall document file> mounts BelteFenPaywallView with it as
 * the JS side does and writes the drawn view to target/paywall.png. It also places the four home-screen widgets,
 * draws them from a saved state as the JS side writes it, pro and locked, and writes each to target/widgets/.
 * Last it prints what the update system's check at start found.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val link = System.getProperty("lyra.link").orEmpty()
    val intent = if (link.isEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
      else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
    val activityName = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
      ?: return println("launch: no activity takes $link")
    println("application: ${app.javaClass.name}")
    println("launch: $intent -> $activityName")
    @Suppress("UNCHECKED_CAST")
    val activity = Robolectric.buildActivity(Class.forName(activityName) as Class<Activity>, intent.setClassName(app, activityName)).setup().get()

    val manager = app.reactNativeHost.reactInstanceManager
    println("JS bundle: ${manager.loadedBundle}")
    manager.nativeModules.forEach { println("native module: ${it.name}") }
    manager.viewManagers.forEach { println("view manager: ${it.name}") }
    val context = manager.currentReactContext!!
    context.jsMessages.forEach { println("JS <- $it") }
    context.setJsListener { println("JS <- $it") }
    System.getProperty("lyra.paywall")?.let { showPaywall(manager, activity, File(it).readText()) }

    RuntimeEnvironment.setQualifiers("+xxhdpi")
    val widgets = WidgetBench.types.map { it to WidgetBench.place(it) }
    for (isPro in listOf(true, false)) {
      WidgetBench.save(WidgetBench.state(isPro = isPro))
      WidgetBench.refresh()
      for ((type, id) in widgets) {
        val file = File("target/widgets/${type.provider.simpleName}-${if (isPro) "pro" else "locked"}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { WidgetBench.draw(id, type).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("widget: ${file.absolutePath}")
      }
    }

    // The update system's check at start, against PulseUpdatesURL (the README's update server answers there).
    val end = System.currentTimeMillis() + 20_000
    fun checks() = ShadowLog.getLogsForTag("PulseController").map { it.msg }.filter { it.startsWith("Background check") }
    while (checks().all { it.endsWith("fetching...") } && System.currentTimeMillis() < end) Thread.sleep(100)
    checks().forEach { println("update: $it") }
  }

  private fun showPaywall(manager: ReactInstanceManager, activity: Activity, documentJson: String) {
    @Suppress("UNCHECKED_CAST")
    val viewManager = manager.getViewManager("BelteFenPaywallView") as ViewManager<View, *>
    val view = viewManager.createView(1, ThemedReactContext(manager.currentReactContext!!, activity))
    viewManager.updateProperties(view, mapOf("documentJson" to documentJson))
    view.measure(View.MeasureSpec.makeMeasureSpec(390, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(844, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 390, 844)
    val bitmap = Bitmap.createBitmap(390, 844, Bitmap.Config.ARGB_8888)
    // Frames while the entrance animations run.
    repeat(5) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
      view.draw(Canvas(bitmap))
    }
    val png = File("target/paywall.png")
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("BelteFenPaywallView drawn: ${png.absolutePath}")
  }
}
