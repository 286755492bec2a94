/*
 * Declares the abstract Kotlin side of an enum view-model property whose string value is shared
 * with native C++ code through JNI. A subclass supplies the value, listeners, async read and
 * setter. The parent builds the native half by calling createCxxPart, which returns a CxxPart that
 * wraps this object and whose external initHybrid yields the native HybridData.
 */
package com.jalderix.nitro.rive

import androidx.annotation.Keep
import app.rive.runtime.kotlin.core.errors.RiveException
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.Promise

/**
 * Inherit from this class to create a Kotlin version of `HybridViewModelEnumPropertySpec`.
 */
@DoNotStrip
@Keep
@Suppress(
  "KotlinJniMissingFunction", "unused",
  "RedundantSuppression", "RedundantVisibilityModifier",
  "UnnecessaryOptInAnnotation")
public abstract class HybridViewModelEnumPropertySpec: HybridViewModelPropertySpec() {
  @DoNotStrip
  @Keep
  protected open class CxxPart
  @DoNotStrip
  @Keep
  public constructor(javaPart: HybridViewModelEnumPropertySpec): HybridViewModelPropertySpec.CxxPart(javaPart) {
    @DoNotStrip
    @Keep
    protected external override fun initHybrid(): HybridData
  }

  @DoNotStrip
  @Keep
  protected override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Properties
  @get:DoNotStrip
  @get:Keep
  @set:Throws(RiveException::class)
  public abstract var value: String

  // Methods
  public abstract fun addListener(onChanged: (value: String) -> Unit): () -> Unit
  @DoNotStrip
  @Keep
  private fun addListener_cxx(onChanged: Func_void_std__string): Func_void {
    val result = this.addListener(onChanged)
    return Func_void_java(result)
  }
  public abstract fun removeListeners(): Unit
  @get:DoNotStrip
  @get:Keep
  public abstract val valueAsync: Promise<String>
  /**
   * Like the value setter, it may throw RiveException.
   */
  @Throws(RiveException::class)
  public abstract fun set(value: String): Unit

  override fun toString(): String {
    return "[HybridObject ViewModelEnumProperty]"
  }

  public companion object {
    protected const val TAG = "HybridViewModelEnumPropertySpec"
  }
}
