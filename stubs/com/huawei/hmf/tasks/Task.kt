// Stand-in for Huawei's HMF tasks (com.huawei.hmf:tasks, not served to this build): a finished task that hands its
// result or its failure to the listeners added. Only the members the app calls. See README.
package com.huawei.hmf.tasks

class Task<TResult> internal constructor(private val result: TResult?, private val exception: Exception?) {
  @Suppress("UNCHECKED_CAST")
  fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult> =
    apply { if (exception == null) listener.onSuccess(result as TResult) }

  fun addOnFailureListener(listener: OnFailureListener): Task<TResult> = apply { exception?.let(listener::onFailure) }
}

fun interface OnSuccessListener<TResult> {
  fun onSuccess(obj: TResult)
}

fun interface OnFailureListener {
  fun onFailure(e: Exception)
}
