package com.musicapp.lyra

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.brivaro.WidgetBench
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: boots the app in Robolectric, its host. MainApplication and the activity come from
 * the manifest (-Dlyra.link=<deep link> becomes the launch intent); prints the modules, the view managers and
 * every message the JS side receives. Not part of the test run. It also places the four home-screen widgets,
 * draws them from a saved state as the JS side writes it, pro and locked, and writes each to target/widgets/.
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
    val activityName = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
    println("application: ${app.javaClass.name}")
    println("launch: $intent -> $activityName")
    @Suppress("UNCHECKED_CAST")
    Robolectric.buildActivity(Class.forName(activityName) as Class<Activity>, intent.setClassName(app, activityName)).setup()

    val manager = app.reactNativeHost.reactInstanceManager
    println("JS bundle: ${manager.loadedBundle}")
    manager.nativeModules.forEach { println("native module: ${it.name}") }
    manager.viewManagers.forEach { println("view manager: ${it.name}") }
    val context = manager.currentReactContext!!
    context.jsMessages.forEach { println("JS <- $it") }
    context.setJsListener { println("JS <- $it") }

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
  }
}
