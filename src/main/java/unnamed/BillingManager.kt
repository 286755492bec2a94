/*
 * Wraps a Play Billing client behind suspend functions. Each public operation first calls connect,
 * which builds the client once under a mutex, reuses it while it is ready, and otherwise suspends
 * until the setup callback completes a deferred. Outcomes of launched purchase flows are not
 * returned by launchPurchase; they arrive through the listener passed to the constructor. Product
 * details from queries are cached by id, and launchPurchase reads that cache, querying on a miss.
 * Transient setup failures and disconnects schedule reconnects with a doubling delay, and close
 * sets a flag that stops them and drops the client and cache.
 */
package unnamed

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

class BillingManager(
  private val appContext: Context,
  private val scope: CoroutineScope,
  private val onPurchaseUpdate: (BillingResult, List<Purchase>?) -> Unit
) {
  /**
   * Filled only by queryProductDetailsFor and cleared by close; a later query for the same id
   * overwrites the entry.
   */
  private val productCache = ConcurrentHashMap<String, ProductDetails>()
  /**
   * Serializes connect so concurrent callers never build two clients or start two connections;
   * because the await happens inside the lock, later callers wait while a setup is pending.
   */
  private val mutex = Mutex()
  private val purchaseListener = PurchasesUpdatedListener { billingResult, purchases ->
    onPurchaseUpdate(billingResult, purchases)
  }
  @Volatile private var billingClient: BillingClient? = null
  /**
   * Set by close and reset by connect; both reconnect paths check it.
   */
  @Volatile private var ended = false
  /**
   * Reset to 1 s on successful setup and doubled per scheduled retry up to 900000 ms: 1, 2, 4 …
   * 512 s, then 1024 s is capped at 900 s.
   */
  @Volatile private var retryDelayMs = 1_000L

  val isAvailable: Boolean
    get() = true

  suspend fun connect(): BillingClient {
    return mutex.withLock {
    // Clearing the flag lets a connect after close rebuild the client and re-enable reconnects.
    ended = false
    // A new client is built only when none is stored; it is stored before connecting, so a failed
    // setup still leaves it for the next attempt.
    val client = billingClient ?: BillingClient.newBuilder(appContext)
      .setListener(purchaseListener)
      .enablePendingPurchases(
        PendingPurchasesParams.newBuilder()
          .enableOneTimeProducts()
          .build()
      )
      .build()
      .also { billingClient = it }

    if (client.isReady) {
      return@withLock client
    }

    // Bridges the setup callback to this suspend call; the first outcome decides what the await
    // below returns or throws.
    val ready = CompletableDeferred<BillingClient>()
    client.startConnection(object : BillingClientStateListener {
      override fun onBillingSetupFinished(result: BillingResult) {
        when (result.responseCode) {
          BillingClient.BillingResponseCode.OK -> {
            retryDelayMs = 1_000L
            if (!ready.isCompleted) ready.complete(client)
          }
          // These four codes fail the waiting caller and also schedule a retry; any other non-OK
          // code only fails the caller.
          BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
          BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
          BillingClient.BillingResponseCode.ERROR,
          BillingClient.BillingResponseCode.NETWORK_ERROR -> {
            if (!ready.isCompleted) {
              ready.completeExceptionally(BillingUtils.toException(result))
            }
            scheduleReconnect()
            return
          }
          else -> {
            if (!ready.isCompleted) {
              ready.completeExceptionally(BillingUtils.toException(result))
            }
          }
        }
      }

      override fun onBillingServiceDisconnected() {
        if (!ready.isCompleted) {
          ready.completeExceptionally(BillingException("E_SERVICE_ERROR", "Billing service disconnected"))
        }
        // A disconnect caused by close does not trigger a reconnect.
        if (!ended) scheduleReconnect()
      }
    })

    // An exceptional completion is rethrown here to every public method, since each of them starts
    // with connect.
    return@withLock ready.await()
    }
  }

  /**
   * Drops the client reference so the next connect builds a fresh one; cached details go too.
   */
  fun close() {
    ended = true
    billingClient?.endConnection()
    billingClient = null
    productCache.clear()
  }

  /**
   * A failed config call yields null rather than an exception.
   */
  suspend fun fetchCountryCode(): String? {
    val client = connect()
    val deferred = CompletableDeferred<BillingConfig?>()
    client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build()) { billingResult, billingConfig ->
      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        deferred.complete(billingConfig)
      } else {
        deferred.complete(null)
      }
    }
    return deferred.await()?.countryCode
  }

  /**
   * All ids share one product type; ids the store does not know are simply absent from the result,
   * and a null list becomes empty.
   */
  suspend fun queryProductDetailsFor(productIds: List<String>, productType: String): List<ProductDetails> {
    val client = connect()
    val productList = productIds.map { productId ->
      QueryProductDetailsParams.Product.newBuilder()
        .setProductId(productId)
        .setProductType(productType)
        .build()
    }

    val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
    val result = client.queryProductDetails(params)
    if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
      throw BillingUtils.toException(result.billingResult)
    }
    val details = result.productDetailsList ?: emptyList()
    for (product in details) {
      productCache[product.productId] = product
    }
    return details
  }

  suspend fun queryPurchases(productType: String): List<Purchase> {
    val client = connect()
    val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
    val result = client.queryPurchasesAsync(params)
    if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
      throw BillingUtils.toException(result.billingResult)
    }
    // Pending and other non-purchased states are filtered out.
    return result.purchasesList.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
  }

  suspend fun launchPurchase(
    productId: String,
    offerToken: String?,
    obfuscatedAccountId: String?,
    oldPurchaseToken: String?,
    replacementMode: Int?,
    activity: Activity
  ) {
    val client = connect()
    // On a cache miss this can run two extra queries, subscriptions first.
    val productDetails = findProductDetails(productId)
    val isInApp = productDetails.productType == BillingClient.ProductType.INAPP

    val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
      .setProductDetails(productDetails)

    // Subscriptions need an offer token: the caller's token, else the product's first offer, else
    // E_ITEM_UNAVAILABLE; one-time products ignore offerToken.
    if (!isInApp) {
      val token = offerToken ?: productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
      if (token == null) {
        throw BillingException("E_ITEM_UNAVAILABLE", "No subscription offer for $productId")
      }
      productParams.setOfferToken(token)
    }

    val builder = BillingFlowParams.newBuilder()
      .setProductDetailsParamsList(listOf(productParams.build()))

    if (obfuscatedAccountId != null) {
      // Keeps at most the first 64 characters, so an 80-character id is sent as its first 64; the
      // same value is used for account and profile.
      val trimmed = obfuscatedAccountId.take(64)
      builder.setObfuscatedAccountId(trimmed)
      builder.setObfuscatedProfileId(trimmed)
    }

    // Replacement applies only to subscriptions with an old token; a null mode falls back to
    // WITH_TIME_PRORATION.
    if (!isInApp && oldPurchaseToken != null) {
      builder.setSubscriptionUpdateParams(
        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
          .setOldPurchaseToken(oldPurchaseToken)
          .setSubscriptionReplacementMode(
            replacementMode ?: BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
          )
          .build()
      )
    }

    // OK only means the flow started; the purchase result reaches onPurchaseUpdate.
    val result = client.launchBillingFlow(activity, builder.build())
    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
      throw BillingUtils.toException(result)
    }
  }

  suspend fun showInAppMessages(activity: Activity) {
    val client = connect()
    val params = InAppMessageParams.newBuilder()
      .addAllInAppMessageCategoriesToShow()
      .build()
    val deferred = CompletableDeferred<Unit>()
    // The call runs on the UI thread, and the deferred completes right after it is made, not when
    // the message listener reports, whose result is ignored.
    activity.runOnUiThread {
      client.showInAppMessages(activity, params) { _ -> }
      if (!deferred.isCompleted) {
        deferred.complete(Unit)
      }
    }
    deferred.await()
  }

  suspend fun acknowledgePurchase(purchaseToken: String) {
    val client = connect()
    val params = AcknowledgePurchaseParams.newBuilder()
      .setPurchaseToken(purchaseToken)
      .build()
    val result = client.acknowledgePurchase(params)
    // Success is judged by BillingUtils.isSuccess rather than a plain comparison with OK.
    if (!BillingUtils.isSuccess(result.responseCode)) {
      throw BillingUtils.toException(result)
    }
  }

  suspend fun consumePurchase(purchaseToken: String) {
    val client = connect()
    val params = ConsumeParams.newBuilder()
      .setPurchaseToken(purchaseToken)
      .build()
    val result = client.consumePurchase(params)
    if (!BillingUtils.isSuccess(result.billingResult.responseCode)) {
      throw BillingUtils.toException(result.billingResult)
    }
  }

  // Looks the product up as a subscription first, then as a one-time product.
  private suspend fun findProductDetails(productId: String): ProductDetails {
    // A cache hit skips both queries.
    productCache[productId]?.let { return it }

    // Errors are swallowed so that the one-time lookup still runs; only the final cache miss
    // raises E_ITEM_UNAVAILABLE.
    try {
      queryProductDetailsFor(listOf(productId), BillingClient.ProductType.SUBS)
    } catch (_: Throwable) {}

    productCache[productId]?.let { return it }

    try {
      queryProductDetailsFor(listOf(productId), BillingClient.ProductType.INAPP)
    } catch (_: Throwable) {}

    return productCache[productId]
      ?: throw BillingException("E_ITEM_UNAVAILABLE", "Product $productId not found")
  }

  // Reconnects after a delay that doubles on each attempt, up to 15 minutes.
  private fun scheduleReconnect() {
    if (ended) return
    // The current delay is used before doubling, so the first retry waits 1000 ms and leaves 2000
    // ms for the next.
    val delay = retryDelayMs
    retryDelayMs = min(retryDelayMs * 2, 15 * 60_000L)
    scope.launch {
      delay(delay)
      // Checked again because close may run during the sleep.
      if (ended) return@launch
      try {
        // Failures are swallowed here; a retryable setup failure schedules the next attempt from
        // the connect callback, so the chain continues.
        connect()
      } catch (_: Throwable) {}
    }
  }
}
