/*
 * Keeps a process-wide set of listeners and passes them a Boolean foreground value. b creates the
 * set on first use, registering an H1 lifecycle callback on the Application once, then adds xl.c.
 * a(Boolean) passes the value to each listener, and a(Context) reads the package's foreground
 * state from ActivityManager.
 */
package com.inmobi.media

import android.app.ActivityManager
import android.app.Application
import android.content.Context

abstract class I1 {
  companion object {
    @JvmField var a: LinkedHashSet<rl>? = null

    @JvmStatic
    fun b(context: Context) {
      val c = xl.c
      // Creating the set doubles as the run-once guard, so callbacks are registered only on the
      // first call. A failed registration is ignored and the set is kept.
      if (a == null) {
        a = LinkedHashSet()
        val applicationContext = context.applicationContext as? Application
        applicationContext?.let {
          try {
            it.registerActivityLifecycleCallbacks(H1(context))
          } catch (th: Throwable) { }
        }
      }
      // LinkedHashSet keeps insertion order and ignores a listener already present.
      a?.add(c)
    }

    @JvmStatic
    fun a(context: Context): Boolean {
      try {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses
        if (!runningAppProcesses.isNullOrEmpty()) {
          val packageName = context.packageName
          for (runningAppProcessInfo in runningAppProcesses) {
            // Only the first process of this package is checked
            if (packageName == runningAppProcessInfo.processName) {
              // The first process named after the package decides the result. Any other
              // importance, no match, or an exception gives false.
              return runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
          }
        }
      } catch (exception: Exception) { }
      return false
    }

    @JvmStatic
    fun a(foreground: Boolean) {
      // Nothing is notified while fj.a is null, and one failing listener does not stop the rest.
      if (fj.a == null) {
        return
      }
      val listeners = a ?: return
      for (element in listeners) {
        try {
          element.a(foreground)
        } catch (e: Exception) { }
      }
    }
  }
}
