/*
 * Exposes hash64 and hash128 to JavaScript by passing each string to native functions in the
 * react-native-xxhash library, which the companion's init block loads before any external call
 * runs. On initialize the module also hands the JavaScript runtime pointer to nativeInstall, or
 * logs a warning and skips that step when no pointer exists.
 */
package com.jalledex

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext

class XxhashModule(
  private val reactContext: ReactApplicationContext
) : NativeXxhashSpec(reactContext) {

  override fun getName() = NAME

  override fun hash64(input: String): String = Companion.hash64(input)

  override fun hash128(input: String): String = Companion.hash128(input)

  override fun initialize() {
    super.initialize()
    tryInstall()
  }

  private fun tryInstall(): Boolean {
    // A missing holder and a holder that returns 0 both become 0L, which counts as no runtime.
    val jsiPtr = reactContext.javaScriptContextHolder?.get() ?: 0L
    if (jsiPtr == 0L) {
      Log.w(NAME, "install skipped: no JSI runtime pointer (bridgeless?)")
      return false
    }
    Companion.install(jsiPtr)
    return true
  }

  companion object {
    const val NAME = "xxhash"

    init {
      System.loadLibrary("react-native-xxhash")
    }

    @JvmStatic external fun nativeInstall(jsiRuntimePtr: Long)
    @JvmStatic external fun nativeHash64(s: String): String
    @JvmStatic external fun nativeHash128(s: String): String

    fun install(ptr: Long) = nativeInstall(ptr)
    fun hash64(s: String) = nativeHash64(s)
    fun hash128(s: String) = nativeHash128(s)
  }
}
