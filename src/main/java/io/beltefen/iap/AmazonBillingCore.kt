package io.beltefen.iap

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import unnamed.BillingException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask

/**
 * Bridges Amazon Appstore's in-app-purchasing SDK (`com.amazon.device.iap.PurchasingService`) to
 * the coroutine world.
 *
 * You fire a `PurchasingService.xxx()` call, which returns a [RequestId], and the real result
 * arrives later on a [PurchasingListener] registered once via [PurchasingService.registerListener].
 * We bridge that to a [CompletableDeferred] per request so callers can suspend until the
 * corresponding listener callback completes it.
 *
 * [PurchasingListener.onPurchaseResponse] callbacks are routed to [onPurchaseUpdate].
 */
class AmazonBillingCore(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val onPurchaseUpdate: (AmazonPurchaseResult) -> Unit,
) {
    data class AmazonPurchaseResult(
        val status: PurchaseResponse.RequestStatus,
        val receipt: Receipt?,
        val userData: UserData?,
    )

    @Volatile
    private var currentUser: UserData? = null

    /**
     * Both values stay null until a user-data, purchase or purchase-updates response has supplied
     * user data.
     */
    val userId: String? get() = currentUser?.userId
    val marketplace: String? get() = currentUser?.marketplace

    /** Amazon IAP is always reported as supported. */
    val isSupported: Boolean get() = true

    private val productCache = ConcurrentHashMap<String, Product>()
    private val productDataCallbacks = ConcurrentHashMap<RequestId, CompletableDeferred<List<Product>>>()
    private val userDataCallbacks = ConcurrentHashMap<RequestId, CompletableDeferred<UserData?>>()
    private val purchaseUpdateCallbacks =
        ConcurrentHashMap<RequestId, CompletableDeferred<List<Receipt>>>()
    private val purchaseUpdateResults = ConcurrentHashMap<RequestId, MutableList<Receipt>>()

    private val listener = object : PurchasingListener {
        override fun onProductDataResponse(response: ProductDataResponse) {
            // Responses whose request id is not tracked are ignored, and removing the entry means
            // each waiter is completed only once.
            val deferred = productDataCallbacks.remove(response.requestId) ?: return
            when (response.requestStatus) {
                ProductDataResponse.RequestStatus.SUCCESSFUL -> {
                    val products = response.productData.values.toList()
                    // Fill the cache so that lookupProduct can resolve these SKUs later without
                    // another request.
                    products.forEach { productCache[it.sku] = it }
                    deferred.complete(products)
                }
                else -> deferred.completeExceptionally(
                    BillingException("E_ITEM_UNAVAILABLE", "Amazon getProductData failed: ${response.requestStatus}")
                )
            }
        }

        override fun onPurchaseResponse(response: PurchaseResponse) {
            // A response without user data keeps the previously known user.
            response.userData?.let { currentUser = it }
            // Every purchase response is handed to onPurchaseUpdate.
            onPurchaseUpdate(AmazonPurchaseResult(response.requestStatus, response.receipt, response.userData))
        }

        override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
            // Receipts accumulate per request id across pages, and the entry is removed again on
            // every path below.
            val collected = purchaseUpdateResults.getOrPut(response.requestId) { mutableListOf() }
            if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                response.userData?.let { currentUser = it }
                // Canceled receipts are dropped, so the final list holds only non-canceled ones.
                collected.addAll(response.receipts.filterNot { it.isCanceled })
                if (response.hasMore()) {
                    // The follow-up page arrives under a new request id; carry the waiter and results over to it.
                    val nextRequestId = PurchasingService.getPurchaseUpdates(false)
                    purchaseUpdateResults[nextRequestId] = collected
                    purchaseUpdateResults.remove(response.requestId)
                    purchaseUpdateCallbacks.remove(response.requestId)?.let { purchaseUpdateCallbacks[nextRequestId] = it }
                } else {
                    // The caller gets a copy of all pages combined, e.g. 3 receipts on page one
                    // and 2 on page two give 5.
                    purchaseUpdateCallbacks.remove(response.requestId)?.complete(collected.toList())
                    purchaseUpdateResults.remove(response.requestId)
                }
            } else {
                purchaseUpdateResults.remove(response.requestId)
                // A failed page fails the whole request, and the receipts collected from earlier
                // pages are discarded.
                purchaseUpdateCallbacks.remove(response.requestId)?.completeExceptionally(
                    BillingException("E_SERVICE_ERROR", "Amazon getPurchaseUpdates failed: ${response.requestStatus}")
                )
            }
        }

        override fun onUserDataResponse(response: UserDataResponse) {
            // A failed or empty user-data response completes with null instead of throwing, and
            // leaves the current user unchanged.
            val userData = if (response.requestStatus == UserDataResponse.RequestStatus.SUCCESSFUL) {
                response.userData?.also { currentUser = it }
            } else null
            userDataCallbacks.remove(response.requestId)?.complete(userData)
        }
    }

    /** Set once [listener] has been registered with the SDK. */
    @Volatile
    private var listenerRegistered = false

    /** Registers the listener and requests user data. Idempotent. */
    fun initialize() {
        // Registration happens at most once per instance. Every public entry point calls this
        // first.
        if (listenerRegistered) return
        // The SDK takes its listener on the main thread only (it asserts so); the callers run on the scope's threads.
        val register = FutureTask { PurchasingService.registerListener(appContext, listener) }
        if (Looper.myLooper() == Looper.getMainLooper()) register.run() else Handler(Looper.getMainLooper()).post(register)
        register.get()
        listenerRegistered = true
        try {
            PurchasingService.getUserData()
        } catch (_: Throwable) {
            // User data is best-effort.
        }
    }

    fun clearCaches() {
        productCache.clear()
        productDataCallbacks.clear()
        userDataCallbacks.clear()
        purchaseUpdateCallbacks.clear()
        purchaseUpdateResults.clear()
    }

    /**
     * Nothing to do for Amazon; the SDK does not need an Activity.
     */
    fun onActivity(@Suppress("UNUSED_PARAMETER") activity: Activity) {
        // No-op: the Amazon SDK does not need an Activity to be reattached.
    }

    suspend fun requestProductData(
        productIds: List<String>,
        @Suppress("UNUSED_PARAMETER") type: String? = null,
    ): List<Product> {
        initialize()
        // Duplicate product ids are collapsed before the request is sent.
        val requestId = PurchasingService.getProductData(productIds.toSet())
        val deferred = CompletableDeferred<List<Product>>()
        productDataCallbacks[requestId] = deferred
        return deferred.await()
    }

    /**
     * Resolves a [Product] by SKU, querying Amazon if it isn't already cached.
     */
    private suspend fun lookupProduct(sku: String): Product {
        productCache[sku]?.let { return it }
        // Failures are swallowed here because the cache decides the outcome: a SKU that is still
        // missing raises E_ITEM_UNAVAILABLE.
        runCatching { requestProductData(listOf(sku)) }
        return productCache[sku]
            ?: throw BillingException("E_ITEM_UNAVAILABLE", "Amazon product $sku not found")
    }

    /**
     * Launches the Amazon purchase flow for [sku] once the product is known.
     */
    suspend fun purchase(
        sku: String,
        @Suppress("UNUSED_PARAMETER") accountId: String?,
        @Suppress("UNUSED_PARAMETER") obfuscatedProfileId: String?,
        @Suppress("UNUSED_PARAMETER") oldPurchaseToken: String?,
        @Suppress("UNUSED_PARAMETER") replacementMode: Int?,
        @Suppress("UNUSED_PARAMETER") activity: Activity,
    ) {
        initialize()
        // This throws for an unknown SKU, so the purchase flow is never started for it.
        lookupProduct(sku)
        // The result arrives via onPurchaseResponse and is routed to `onPurchaseUpdate`.
        PurchasingService.purchase(sku)
    }

    /**
     * Reports an Amazon receipt as fulfilled.
     */
    fun notifyFulfillment(receiptId: String) {
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED)
    }

    /** Queries Amazon for all of the user's non-canceled receipts. */
    suspend fun requestPurchaseUpdates(@Suppress("UNUSED_PARAMETER") offset: String? = null): List<Receipt> {
        initialize()
        val requestId = PurchasingService.getPurchaseUpdates(true)
        val deferred = CompletableDeferred<List<Receipt>>()
        purchaseUpdateCallbacks[requestId] = deferred
        // Seed an empty list so that the first page has somewhere to accumulate.
        purchaseUpdateResults[requestId] = mutableListOf()
        return deferred.await()
    }
}
