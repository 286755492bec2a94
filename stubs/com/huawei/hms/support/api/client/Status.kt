// Stand-in for Huawei HMS (com.huawei.hms:base, not served to this build): the status of a purchase intent, whose
// resolution is the HMS purchase screen. Only the members the app calls. See README.
package com.huawei.hms.support.api.client

import android.app.Activity
import android.content.Intent

class Status internal constructor(private val result: () -> Pair<Int, Intent>) {
  fun hasResolution() = true

  /** The purchase screen: it ends at once and hands its result to the activity's onActivityResult, on the UI thread. */
  fun startResolutionForResult(activity: Activity, requestCode: Int) {
    val (resultCode, data) = result()
    activity.runOnUiThread {
      Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
        .apply { isAccessible = true }
        .invoke(activity, requestCode, resultCode, data)
    }
  }
}
