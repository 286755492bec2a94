/*
 * Forms the failure half of the bridge used by awaitTask. It turns any HMS task exception into a
 * BillingException with code E_SERVICE_ERROR and resumes the waiting coroutine with it.
 */
package io.beltefen.iap

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hms.iap.IapApiException
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException
import unnamed.BillingException

internal class OnFailureCallback<T>(private val continuation: CancellableContinuation<T>) : OnFailureListener {
    override fun onFailure(e: Exception) {
        // Only IapApiException carries a status code; any other exception yields a message such as
        // "HMS IAP error (-1): ...".
        val code = (e as? IapApiException)?.statusCode ?: -1
        continuation.resumeWithException(
            BillingException(
                code = "E_SERVICE_ERROR",
                message = "HMS IAP error ($code): ${e.message}",
            )
        )
    }
}
