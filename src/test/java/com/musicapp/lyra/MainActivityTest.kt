package com.musicapp.lyra

import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.JsMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun deepLinkOpensMainActivityAndReachesJs() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val link = Intent(Intent.ACTION_VIEW, Uri.parse("lyramusic://app/openPlayer")).setPackage(app.packageName)
    val resolved = app.packageManager.resolveActivity(link, 0)!!.activityInfo.name
    assertEquals(MainActivity::class.java.name, resolved)

    val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
    val manager = app.reactNativeHost.reactInstanceManager
    val messages = manager.currentReactContext!!.jsMessages
    // The message carries the link as it arrived, with no data payload.
    assertTrue(messages.contains(JsMessage("initialURL", "lyramusic://app/openPlayer", null)))
    assertEquals(activity, manager.currentReactContext!!.currentActivity)
  }
}
