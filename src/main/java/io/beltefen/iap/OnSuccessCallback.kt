/*
 * Forms the success half of the bridge used by awaitTask, resuming the suspended coroutine with
 * the task's result value unchanged.
 */
package io.beltefen.iap

import com.huawei.hmf.tasks.OnSuccessListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Bridge HMS [Task] success/failure into coroutine completion. */
internal class OnSuccessCallback<T>(private val continuation: CancellableContinuation<T>) : OnSuccessListener<T> {
    override fun onSuccess(obj: T) {
        continuation.resume(obj)
    }
}
