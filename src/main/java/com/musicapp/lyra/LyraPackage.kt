/*
 * Lists the native modules and the single view manager that the React host registers for this app.
 * The host calls both methods when it builds its registry.
 */
package com.musicapp.lyra

import com.brivaro.WidgetHelper
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.jalledex.XxhashModule
import com.xz.XzModule
import io.beltefen.iap.BelteFenIapModule
import io.beltefen.rn.BelteFenPaywallViewManager

/**
 * The app's own native modules and view managers.
 */
class LyraPackage : ReactPackage {
  /**
   * Each call creates new module instances bound to the given context. The modules are not cached.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
    WidgetHelper(reactContext),
    XzModule(reactContext),
    XxhashModule(reactContext),
    BelteFenIapModule(reactContext),
  )

  /**
   * Adding a view manager here is the only step needed to expose it to JS through this package.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = listOf(
    BelteFenPaywallViewManager(),
  )
}
