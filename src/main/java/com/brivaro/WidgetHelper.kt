/*
 * Provides a React Native module that relays widget broadcasts to JavaScript as onReceive events
 * and refreshes widgets through WidgetUpdater. JavaScript must call registerEvents before relaying
 * starts. That call creates the shared LocalBroadcastManager, sets the companion flag that
 * LyraWidgetBroadcastReceiver checks, and listens for activity teardown. Host destruction or the
 * main activity being destroyed clears the flag, so later widget taps fall back to opening the
 * app.
 */
package com.brivaro

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import unnamed.WidgetUpdater

class WidgetHelper(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
  /**
   * Created by registerEvents and unregistered from the Application in onHostDestroy; it is null
   * until registerEvents runs.
   */
  private var appLifecycleListener: ActivityLifecycleListener? = null
  var reactContext: ReactApplicationContext = reactContext
  /**
   * Stays null until registerEvents, so onHostDestroy skips unregistering when no receiver was
   * ever made.
   */
  private var receiver: BroadcastReceiver? = null

  init {
    // Registering here makes onHostDestroy run when the React host is torn down, which is where
    // the receiver and flag are cleared.
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String {
    return "WidgetHelper"
  }

  /**
   * Empty bodies; events reach JavaScript from the receiver in registerEvents whether or not these
   * are called.
   */
  @ReactMethod fun addListener(eventName: String?) {}
  @ReactMethod fun removeListeners(count: Int?) {}

  @ReactMethod
  fun updateWidget() {
    // With no current activity, no widget update happens.
    val currentActivity = reactContext.currentActivity

    if (currentActivity != null) {
      WidgetUpdater.updateWidgets(currentActivity)
    }
  }

  @ReactMethod
  fun registerEvents() {
    // Each call replaces the stored receiver. The data string extra, possibly null, becomes the
    // payload of the onReceive event.
    receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent) {
        val message = intent.getStringExtra("data")

        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("onReceive", message)
      }
    }

    // Includes the pause action, which LyraWidgetBroadcastReceiver relays here but has no
    // deep-link fallback for.
    val filter = IntentFilter()
    filter.addAction("com.brivaro.widget_play")
    filter.addAction("com.brivaro.widget_pause")
    filter.addAction("com.brivaro.widget_skip_prev")
    filter.addAction("com.brivaro.widget_skip_next")
    // Creates the manager if needed and sets the initialized flag, which switches
    // LyraWidgetBroadcastReceiver from launching the app to relaying.
    Companion.getOrCreateManager(reactContext).registerReceiver(receiver!!, filter)

    appLifecycleListener = ActivityLifecycleListener()
    (reactApplicationContext.applicationContext as Application).registerActivityLifecycleCallbacks(appLifecycleListener)
  }

  override fun onHostResume() {
    // nothing to do
  }

  override fun onHostPause() {
    // nothing to do
  }

  override fun onHostDestroy() {
    // Widgets are refreshed one last time while an activity is still available.
    val activityContext = reactContext.currentActivity
    if (activityContext != null) {
      WidgetUpdater.updateWidgets(activityContext)
    }

    if (receiver != null) {
      Companion.getOrCreateManager(reactContext).unregisterReceiver(receiver!!)
    }

    (reactApplicationContext.applicationContext as Application).unregisterActivityLifecycleCallbacks(appLifecycleListener)
    // Cleared so later widget taps open the app via deep links; the manager itself stays cached in
    // the companion.
    Companion.setLocalBroadcastManagerInitialized(false)
  }

  companion object {
    @JvmField var localBroadcastManager: LocalBroadcastManager? = null;
    private var localBroadcastManagerInitialized: Boolean = false

    /**
     * Throws instead of returning null, so callers check isLocalBroadcastManagerInitialized or go
     * through getOrCreateManager first.
     */
    fun getLocalBroadcastManager(): LocalBroadcastManager {
      return localBroadcastManager ?: throw UninitializedPropertyAccessException("localBroadcastManager")
    }

    fun isLocalBroadcastManagerInitialized(): Boolean {
      return localBroadcastManagerInitialized
    }

    fun setLocalBroadcastManager(localBroadcastManager: LocalBroadcastManager) {
      this.localBroadcastManager = localBroadcastManager
    }

    fun setLocalBroadcastManagerInitialized(value: Boolean) {
      localBroadcastManagerInitialized = value
    }

    /**
     * Creates one manager per process and reuses it. Every call also sets the flag back to true,
     * even after teardown cleared it.
     */
    fun getOrCreateManager(context: Context): LocalBroadcastManager {
        if (localBroadcastManager == null) {
            setLocalBroadcastManager(LocalBroadcastManager.getInstance(context))
        }
        setLocalBroadcastManagerInitialized(true)
        return getLocalBroadcastManager()
    }
  }

  class ActivityLifecycleListener : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {
      val splitActivityName = activity.componentName.toString().substring(18)

       // Ensure we are only doing this on the main activity (not every activity in the app)
      if (splitActivityName.contains(".MainActivity")) {
        WidgetUpdater.updateWidgets(activity)
        // Clearing the flag here as well means widget taps fall back to deep links once the main
        // activity is destroyed, even if onHostDestroy has not run.
        WidgetHelper.setLocalBroadcastManagerInitialized(false)
      }
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
  }
}
