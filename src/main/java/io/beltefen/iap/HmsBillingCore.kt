/*
 * Wraps Huawei HMS in-app purchase calls as suspend functions for environment checks, product
 * lookup, owned purchases and purchase launch. Each call builds a request and hands the returned
 * Task to awaitTask. awaitTask resumes with the task's value through OnSuccessCallback, or throws
 * a BillingException through OnFailureCallback. A purchase takes two steps: launchPurchase opens
 * the HMS payment screen from an Activity. Later, handleActivityResult parses the returned Intent
 * and forwards the outcome to the onPurchaseUpdate callback supplied at construction.
 */
package io.beltefen.iap

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import com.huawei.hmf.tasks.Task
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import unnamed.BillingException

/**
 * HMS Core IAP wrapper that exposes a suspend-style API on top of HMS Core's Task-based calls.
 *
 * All HMS Task results are bridged via [awaitTask].
 */
internal class HmsBillingCore(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val onPurchaseUpdate: (HmsPurchaseResult) -> Unit,
) {
    /**
     * Calls Iap.getIapClient with the application context on every access instead of holding one
     * client.
     */
    private val iapClient: IapClient get() = Iap.getIapClient(appContext)

    /**
     * Suspends until the task reports, then resumes with the task's value on success or throws the
     * BillingException built by OnFailureCallback on failure.
     */
    private suspend fun <T> awaitTask(task: Task<T>): T =
        suspendCancellableCoroutine { continuation ->
            task.addOnSuccessListener(OnSuccessCallback(continuation))
            task.addOnFailureListener(
                OnFailureCallback(continuation),
            )
        }

    /**
     * Ensure HMS IAP environment/account is ready.
     */
    suspend fun ensureEnvReady() {
        // Returns normally when the environment is ready; otherwise the BillingException from
        // awaitTask propagates to the caller.
        awaitTask(iapClient.isEnvReady)
    }

    fun release() {}

    @Suppress("UNUSED_PARAMETER")
    suspend fun queryProducts(
        skus: List<String>,
        type: String? = null
    ): List<ProductInfo> {
        val req = ProductInfoReq().apply {
            priceType = 2
            productIds = ArrayList(skus)
        }
        val result = awaitTask(iapClient.obtainProductInfo(req))
        // A null product list from HMS becomes an empty list, so callers never receive null.
        return result.productInfoList ?: emptyList()
    }

    /**
     * No-op; purchases are not confirmed here.
     */
    @Suppress("UNUSED_PARAMETER")
    fun acknowledgePurchase(purchaseToken: String) {
    }

    /**
     * Carries the parsed purchase outcome to onPurchaseUpdate; both strings are null when no
     * result Intent arrived.
     */
    data class HmsPurchaseResult(
        val returnCode: Int,
        val inAppPurchaseData: String?,
        val signature: String?,
    )

    fun handleActivityResult(activity: Activity, data: Intent?) {
        /**
         * A missing Intent is not parsed; it is reported at once as code 60000 with no data or
         * signature.
         */
        if (data == null) {
            // 60000: the purchase was cancelled
            onPurchaseUpdate(HmsPurchaseResult(60000, null, null))
            return
        }
        /**
         * Uses the client for the given activity rather than the application-context client.
         */
        val payResult = Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data)
        onPurchaseUpdate(
            HmsPurchaseResult(
                returnCode = payResult.returnCode,
                inAppPurchaseData = payResult.inAppPurchaseData,
                signature = payResult.inAppDataSignature,
            ),
        )
    }

    /**
     * Runs the same readiness probe as ensureEnvReady but turns any thrown exception into false
     * instead of propagating it.
     */
    suspend fun checkEnvReady(): Boolean =
        runCatching { awaitTask(iapClient.isEnvReady) }.isSuccess

    @Throws(
        IntentSender.SendIntentException::class,
        BillingException::class,
    )
    suspend fun launchPurchase(
        productId: String,
        @Suppress("UNUSED_PARAMETER") accountId: String?,
        @Suppress("UNUSED_PARAMETER") obfuscatedProfileId: String?,
        @Suppress("UNUSED_PARAMETER") oldPurchaseToken: String?,
        @Suppress("UNUSED_PARAMETER") replacementMode: Int?,
        activity: Activity,
    ) {
        val req = PurchaseIntentReq().apply {
            priceType = 2
            this.productId = productId
        }
        val result = awaitTask(Iap.getIapClient(activity).createPurchaseIntent(req))
        // A missing status, or one without a resolution, means there is no payment screen to show,
        // so both cases throw E_SERVICE_ERROR.
        val status = result.status
            ?: throw BillingException("E_SERVICE_ERROR", "HMS purchase intent has no status")
        if (!status.hasResolution()) {
            throw BillingException("E_SERVICE_ERROR", "HMS purchase intent not resolvable")
        }
        // Returns once the payment UI is started, not when the purchase finishes; the result
        // returns to the activity under request code 4002.
        status.startResolutionForResult(activity, 4002)
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun queryOwnedPurchases(
        type: String? = null
    ): List<String> {
        val req = OwnedPurchasesReq().apply {
            priceType = 2
        }
        val result = awaitTask(iapClient.obtainOwnedPurchases(req))
        // Returns the raw purchase-data strings, with null turned into an empty list.
        return result.inAppPurchaseDataList ?: emptyList()
    }
}
