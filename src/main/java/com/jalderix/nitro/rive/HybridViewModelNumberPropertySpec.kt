/*
 * Declares the abstract numeric view-model property that native code drives. Subclasses implement
 * value, an async Promise read, set, listener registration and removeListeners. createCxxPart
 * pairs each instance with a CxxPart whose external initHybrid returns its HybridData.
 */
package com.jalderix.nitro.rive

import androidx.annotation.Keep
import app.rive.runtime.kotlin.core.errors.RiveException
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.Promise
import kotlin.jvm.Throws

abstract class HybridViewModelNumberPropertySpec: HybridViewModelPropertySpec()  {
  /**
   * Writing value may throw RiveException, and the annotation exposes that to Java callers.
   */
  @set:Throws(RiveException::class) abstract var value: Double

  abstract val valueAsync: Promise<Double>
  @Throws(RiveException::class) abstract fun set(value: Double)

  abstract fun addListener(onChanged: (value: Double) -> Unit): () -> Unit

  abstract fun removeListeners()

  // Default implementation of `HybridObject.toString()`
  override fun toString(): String {
    return "[HybridObject ViewModelNumberProperty]"
  }

  // Private C++ bridging helper that wraps `addListener` args to jni friendly methods
  @Keep
  @DoNotStrip
  private fun addListener_cxx(onChanged: Func_void_double): Func_void {
    val __result = addListener(onChanged)
    // The Kotlin lambda that addListener returns is wrapped in Func_void_java, so native code gets
    // a Func_void it can call later.
    return Func_void_java(__result)
  }

  override fun createCxxPart(): CxxPart = CxxPart(this)

  protected open class CxxPart(javaPart: HybridViewModelNumberPropertySpec): HybridViewModelPropertySpec.CxxPart(javaPart) {
    external override fun initHybrid(): HybridData
  }

  protected companion object {
    protected const val TAG = "HybridViewModelNumberPropertySpec"
  }
}
