package com.musicapp.lyra

import android.app.Application
import app.pulse.updates.PulseController
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import unnamed.BelteFenClient

/**
 * The app's start: it holds the React packages that the host creates its native modules and view managers from,
 * and starts the update system, which names the JS bundle the host loads.
 */
class MainApplication : Application(), ReactApplication {
  private val host: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(
      LyraPackage()
    )

    // The launched update's bundle; null loads the embedded one.
    override fun getJSBundleFile(): String? = PulseController.getInstance().getLaunchFile()?.absolutePath
  }

  override fun onCreate() {
    super.onCreate()
    PulseController.getInstance().attachContext(this)
    PulseController.getInstance().start()
    BelteFenClient.configure(this)
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}
