/*
 * Base type for view-model properties that are bridged to native code. It adds only a fixed
 * toString and the CxxPart hook, which subtypes such as the number property extend.
 */
package com.jalderix.nitro.rive

import com.facebook.jni.HybridData
import com.jalderix.nitro.core.HybridObject

abstract class HybridViewModelPropertySpec: HybridObject()  {


  // Default implementation of `HybridObject.toString()`
  override fun toString(): String {
    return "[HybridObject ViewModelProperty]"
  }

  override fun createCxxPart(): CxxPart = CxxPart(this)

  protected open class CxxPart(javaPart: HybridViewModelPropertySpec): HybridObject.CxxPart(javaPart) {
    external override fun initHybrid(): HybridData
  }

  protected companion object {
    protected const val TAG = "HybridViewModelPropertySpec"
  }
}
