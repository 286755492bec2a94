package com.musicapp.lyra

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import unnamed.BelteFenClient

/**
 * The app's start: it holds the React packages that the host creates its native modules and view managers from.
 */
class MainApplication : Application(), ReactApplication {
  private val host: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(
      LyraPackage()
    )
  }

  override fun getReactNativeHost(): ReactNativeHost = host

  override fun onCreate() {
    super.onCreate()
    BelteFenClient.configure(this)
  }
}
