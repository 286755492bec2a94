/*
 * Relays widget button broadcasts, dropping any that arrive within 300 ms of the last accepted
 * one. If the local broadcast manager is flagged initialized, the intent goes there. Otherwise
 * play, previous and next become deep-link intents that open the app.
 */
package com.brivaro

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import unnamed.BroadcastThrottle

class LyraWidgetBroadcastReceiver : BroadcastReceiver() {
  private val minIntervalMillis: Long = 300L

  override fun onReceive(context: Context, intent: Intent) {
    val currentTime = System.currentTimeMillis()
    
    // Example: last accepted at 1000 ms and now 1200 ms gives 200 < 300, so the tap is dropped.
    if (currentTime - BroadcastThrottle.getLastBroadcastTime() < minIntervalMillis) {
      return
    }
    
    // Stamped before dispatch, so a tap with an unmapped action still starts a new window.
    BroadcastThrottle.setLastBroadcastTime(currentTime)

    if (WidgetHelper.isLocalBroadcastManagerInitialized()) {
      WidgetHelper.getLocalBroadcastManager().sendBroadcast(intent)
      return
    }

    // If WidgetHelper's localBroadcastManager is not initialized, open the RN app to execute tasks

    var uri = ""

    // The pause action has no mapping here, so it leaves uri empty and nothing is launched.
    when (intent.action) {
      "com.brivaro.widget_skip_prev" -> uri = "lyramusic://app/playPrevious"
      "com.brivaro.widget_skip_next" -> uri = "lyramusic://app/playNext"
      "com.brivaro.widget_play" -> uri = "lyramusic://app/play"
    }

    if (uri != "") {
      val resultIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
      resultIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

      val pendingIntent = PendingIntent.getActivity(
        context,
        5,
        resultIntent,
        PendingIntent.FLAG_IMMUTABLE
      )

      try {
        pendingIntent.send()
      } catch (e: PendingIntent.CanceledException) {
      }
    }
  }
}
