/*
 * Bridges a React Native app to one of three billing backends (Google Play through BillingManager,
 * Amazon, Huawei), picked by the store string that configureStore sets and that each call reads
 * when it runs. Store results come back through callbacks handed to each backend's constructor. A
 * shared key set drops repeats, and the results go to JS as two event names; events raised while
 * no JS listener exists wait in a queue until addListener flushes it. Most React methods settle
 * their promise inside a coroutine on one scope, which invalidate cancels.
 */
package io.beltefen.iap

import android.app.Activity
import android.content.Intent
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.Receipt
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.ProductInfo
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import unnamed.BillingException
import unnamed.BillingManager
import unnamed.BillingUtils

/**
 * Also registers itself as an ActivityEventListener so Huawei purchase results, which arrive
 * through onActivityResult, can be forwarded to hmsCore.
 */
class BelteFenIapModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  /**
   * Every launched React call runs on the default dispatcher, off the JS thread; invalidate
   * cancels this scope, so work still running at teardown is cancelled with it.
   */
  private val scope = CoroutineScope(Job() + Dispatchers.Default)

  /**
   * Built eagerly, unlike the Amazon and Huawei cores, so invalidate can close it unconditionally.
   */
  internal val core = BillingManager(reactContext.applicationContext, scope, ::onPurchaseUpdate)

  /**
   * Lazy, so the Amazon backend is only constructed once an Amazon code path first touches it.
   */
  internal val amazonCore by lazy {
    AmazonBillingCore(reactContext.applicationContext, scope, ::onAmazonPurchaseUpdate)
  }

  /**
   * Lazy for the same reason; invalidate checks store before touching it so teardown does not
   * create it.
   */
  internal val hmsCore by lazy {
    HmsBillingCore(reactContext.applicationContext, scope, ::onHmsPurchaseUpdate)
  }

  // "play" | "amazon" | "huawei" — set by configureStore.
  @Volatile
  private var store: String = "play"

  /**
   * Read on every call, so switching the store mid-session reroutes later calls to another
   * backend.
   */
  internal val isAmazon get() = store == "amazon"

  internal val isHuawei get() = store == "huawei"

  // Dedupe keys of purchases that were already emitted.
  private val emittedPurchaseKeys: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

  /**
   * Only changed under the pendingEvents lock; emit reads it under the same lock to decide between
   * queueing and dispatching.
   */
  @Volatile
  private var listenerCount = 0
  /**
   * FIFO queue of events raised while listenerCount is zero, drained in order by addListener.
   */
  private val pendingEvents = ArrayDeque<Pair<String, WritableMap>>()

  /**
   * When false, finishTransaction resolves at once without contacting any store.
   */
  @Volatile
  private var finishTransactions = true

  /**
   * Paired with removeActivityEventListener in invalidate.
   */
  init {
    reactContext.addActivityEventListener(this)
  }

  // region product / purchase serialization

  private fun productDict(details: ProductDetails): WritableMap = Arguments.createMap().apply {
    // Top-level price fields exist only for one-time products; prices come in micros, so 1990000
    // becomes 1.99.
    putString("productId", details.productId)
    putString("title", details.title)
    putString("description", details.description)
    putString("platform", "android")
    details.oneTimePurchaseOfferDetails?.let {
      putDouble("price", it.priceAmountMicros / 1_000_000.0)
      putString("currency", it.priceCurrencyCode)
      putString("localizedPrice", it.formattedPrice)
    }
    val offers = Arguments.createArray()
    details.subscriptionOfferDetails?.forEach { offer ->
      val offerMap = Arguments.createMap().apply {
        putString("offerToken", offer.offerToken)
        putString("basePlanId", offer.basePlanId)
        // Written as an explicit null so the key is always present in the JS object.
        if (offer.offerId != null) putString("offerId", offer.offerId) else putNull("offerId")
        val phases = Arguments.createArray()
        offer.pricingPhases.pricingPhaseList.forEach { phase ->
          phases.pushMap(Arguments.createMap().apply {
            // Kept as the raw micros string here, unlike the top-level price which is converted to
            // units.
            putString("priceAmountMicros", phase.priceAmountMicros.toString())
            putString("priceCurrencyCode", phase.priceCurrencyCode)
            putString("formattedPrice", phase.formattedPrice)
            putString("billingPeriod", phase.billingPeriod)
            putInt("recurrenceMode", phase.recurrenceMode)
          })
        }
        putMap("pricingPhases", Arguments.createMap().apply {
          putArray("pricingPhaseList", phases)
        })
      }
      offers.pushMap(offerMap)
    }
    // Always present; it stays empty for one-time products, matching the Amazon and Huawei
    // dictionaries.
    putArray("subscriptionOfferDetails", offers)
  }

  private fun purchaseDict(purchase: Purchase): WritableMap = Arguments.createMap().apply {
    // Multi-product purchases expose the first id here and all ids in productIds; an empty list
    // yields an empty string.
    putString("productId", purchase.products.firstOrNull() ?: "")
    val ids = Arguments.createArray()
    purchase.products.forEach { ids.pushString(it) }
    putArray("productIds", ids)
    putString("purchaseToken", purchase.purchaseToken)
    if (purchase.orderId != null) putString("orderId", purchase.orderId) else putNull("orderId")
    // Play purchase time in epoch milliseconds, passed as a double because the bridge map has no
    // long type.
    putDouble("transactionDate", purchase.purchaseTime.toDouble())
    putBoolean("isAcknowledged", purchase.isAcknowledged)
    putInt("purchaseState", purchase.purchaseState)
    putString("platform", "android")
  }

  private fun amazonProductDict(product: Product): WritableMap = Arguments.createMap().apply {
    putString("productId", product.sku)
    putString("title", product.title)
    putString("description", product.description)
    putString("localizedPrice", product.price)
    putString("store", "amazon")
    putString("platform", "android")
    putArray("subscriptionOfferDetails", Arguments.createArray())
  }

  /**
   * Amazon receipts have no separate token or order id, so receiptId fills purchaseToken, orderId
   * and receiptId alike.
   */
  private fun amazonPurchaseDict(receipt: Receipt, amazonUserId: String?): WritableMap =
    Arguments.createMap().apply {
      putString("productId", receipt.sku ?: "")
      putArray("productIds", Arguments.createArray().apply {
        receipt.sku?.let { pushString(it) }
      })
      putString("purchaseToken", receipt.receiptId)
      putString("orderId", receipt.receiptId)
      // A receipt without a purchase date reports 0.0.
      putDouble("transactionDate", receipt.purchaseDate?.time?.toDouble() ?: 0.0)
      // Amazon receipts carry no acknowledgement state, so this is always false.
      putBoolean("isAcknowledged", false)
      // Maps Amazon's cancellation flag onto purchaseState: 0 when cancelled, 1 otherwise.
      putInt("purchaseState", if (receipt.isCanceled) 0 else 1)
      putString("store", "amazon")
      putString("platform", "android")
      putString("receiptId", receipt.receiptId)
      if (amazonUserId != null) putString("amazonUserId", amazonUserId)
    }

  private fun hmsProductDict(product: ProductInfo): WritableMap = Arguments.createMap().apply {
    putString("productId", product.productId)
    putString("title", product.productName)
    putString("description", product.productDesc ?: "")
    putString("localizedPrice", product.price)
    putString("currency", product.currency)
    putString("store", "huawei")
    putString("platform", "android")
    putArray("subscriptionOfferDetails", Arguments.createArray())
  }

  /**
   * Parses the raw Huawei purchase string into InAppPurchaseData and copies its fields into the
   * same shape used for Play and Amazon purchases.
   */
  private fun hmsPurchaseDict(inAppPurchaseData: String, signature: String?): WritableMap {
    val purchase = InAppPurchaseData(inAppPurchaseData)
    return Arguments.createMap().apply {
      val id = purchase.productId ?: ""
      putString("productId", id)
      val ids = Arguments.createArray()
      // productIds stays empty rather than holding an empty string when the parsed data has no
      // product id.
      if (id.isNotEmpty()) ids.pushString(id)
      putArray("productIds", ids)
      putString("purchaseToken", purchase.purchaseToken)
      // Falls back to the purchase token when Huawei gives no order id.
      putString("orderId", purchase.orderID ?: purchase.purchaseToken)
      putDouble("transactionDate", purchase.purchaseTime.toDouble())
      putBoolean("isAcknowledged", false)
      putInt("purchaseState", purchase.purchaseState)
      putString("store", "huawei")
      putString("platform", "android")
      if (signature != null) putString("dataSignature", signature)
    }
  }

  // endregion

  // region event emission

  private fun emit(eventName: String, body: WritableMap) {
    // The check and the enqueue share the lock with addListener, so an event cannot slip into the
    // queue after a flush has finished and stay there.
    synchronized(pendingEvents) {
      if (listenerCount == 0) {
        pendingEvents.addLast(eventName to body)
        return
      }
    }
    // Dispatched outside the lock; an emit racing a flush waits on the lock until the queued
    // events have been sent, which keeps their order.
    dispatch(eventName, body)
  }

  private fun dispatch(eventName: String, body: WritableMap) {
    // Without an active React instance the event is dropped, not queued.
    if (!reactContext.hasActiveReactInstance()) return
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, body)
  }

  /**
   * Play purchase callback. Only PURCHASED purchases whose key is new are emitted; add returns
   * false for a key already in the set, which filters repeats. Example: one PURCHASED and one
   * PENDING purchase gives one update event and no error. Two PENDING purchases give no update and
   * a single deferred-payment error naming the first purchase's first product.
   */
  internal fun onPurchaseUpdate(result: BillingResult, purchases: List<Purchase>?) {
    when (result.responseCode) {
      BillingClient.BillingResponseCode.OK -> {
        val all = purchases ?: emptyList()
        (all.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED })
          .filter { emittedPurchaseKeys.add(BillingUtils.purchaseKey(it.purchaseToken, it.purchaseState, it.isAcknowledged)) }
          .forEach { emit(EVENT_PURCHASE_UPDATED, purchaseDict(it)) }
        // An empty list never counts as all pending, because all() would be true on an empty list.
        if (all.isNotEmpty() && all.all { it.purchaseState == Purchase.PurchaseState.PENDING }) {
          emit(
            EVENT_PURCHASE_ERROR,
            errorDict(
              "E_DEFERRED_PAYMENT", "Purchase is pending approval",
              result.responseCode, all.first().products.firstOrNull()
            )
          )
        }
      }

      BillingClient.BillingResponseCode.USER_CANCELED ->
        emit(EVENT_PURCHASE_ERROR, errorDict("E_USER_CANCELLED", "User cancelled", result.responseCode))

      BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
        emit(EVENT_PURCHASE_ERROR, errorDict("E_ALREADY_OWNED", "Already owned", result.responseCode))

      else ->
        emit(
          EVENT_PURCHASE_ERROR,
          errorDict(
            "E_SERVICE_ERROR", result.debugMessage.ifBlank { "Store error" },
            result.responseCode
          )
        )
    }
  }

  /**
   * Amazon purchase callback. ALREADY_PURCHASED is handled like success, and receipts are deduped
   * by receiptId under an "amazon:" prefix. A successful status with no receipt emits nothing.
   */
  internal fun onAmazonPurchaseUpdate(result: AmazonBillingCore.AmazonPurchaseResult) {
    val receipt = result.receipt
    when (result.status) {
      PurchaseResponse.RequestStatus.SUCCESSFUL,
      PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
        if (receipt != null && emittedPurchaseKeys.add("amazon:${receipt.receiptId}")) {
          emit(
            EVENT_PURCHASE_UPDATED,
            amazonPurchaseDict(receipt, result.userData?.userId)
          )
        }
      }

      // Amazon results carry no numeric code, so errors report responseCode 0.
      PurchaseResponse.RequestStatus.INVALID_SKU ->
        emit(
          EVENT_PURCHASE_ERROR,
          errorDict("E_ITEM_UNAVAILABLE", "Invalid Amazon SKU", 0)
        )

      else ->
        emit(
          EVENT_PURCHASE_ERROR,
          errorDict("E_SERVICE_ERROR", "Amazon purchase not completed (${result.status})", 0)
        )
    }
  }

  /**
   * Huawei purchase callback; success and already-owned both emit the purchase, keyed by the hash
   * of the raw purchase string, so the same string is emitted once. A null purchase string emits
   * nothing.
   */
  internal fun onHmsPurchaseUpdate(result: HmsBillingCore.HmsPurchaseResult) {
    when (result.returnCode) {
      OrderStatusCode.ORDER_STATE_SUCCESS,
      OrderStatusCode.ORDER_PRODUCT_OWNED -> {
        result.inAppPurchaseData?.let { data ->
          if (emittedPurchaseKeys.add("huawei:${data.hashCode()}")) {
            emit(EVENT_PURCHASE_UPDATED, hmsPurchaseDict(data, result.signature))
          }
        }
      }

      OrderStatusCode.ORDER_STATE_CANCEL ->
        emit(EVENT_PURCHASE_ERROR, errorDict("E_USER_CANCELLED", "User cancelled", result.returnCode))

      else ->
        emit(
          EVENT_PURCHASE_ERROR,
          errorDict(
            "E_SERVICE_ERROR", "HMS purchase not completed (${result.returnCode})",
            result.returnCode
          )
        )
    }
  }

  /**
   * Common error payload for both the purchase-error event and the deferred-payment case;
   * productId is left out of the map when null.
   */
  private fun errorDict(
    code: String,
    message: String,
    responseCode: Int,
    productId: String? = null
  ): WritableMap = Arguments.createMap().apply {
    putString("code", code)
    putString("message", message)
    putInt("responseCode", responseCode)
    if (productId != null) putString("productId", productId)
  }

  // endregion

  private fun rejectIap(promise: Promise, e: Throwable) {
    // BillingException keeps its own code; any other throwable is rejected as E_UNKNOWN.
    if (e is BillingException) {
      promise.reject(e.code(), e.message ?: e.code())
    } else {
      promise.reject("E_UNKNOWN", e.message ?: "Unknown error")
    }
  }

  // region React methods

  @ReactMethod
  fun addListener(eventName: String) {
    // Raises the count and drains the whole queue under the lock; the eventName argument is not
    // used, so any listener registration releases every queued event.
    synchronized(pendingEvents) {
      listenerCount += 1
      while (pendingEvents.isNotEmpty()) {
        val next = pendingEvents.removeFirst()
        dispatch(next.first, next.second)
      }
    }
  }

  @ReactMethod
  fun beginRefundRequest(transactionId: String, promise: Promise) {
    // Refunds are not handled; this always resolves "unavailable".
    promise.resolve("unavailable")
  }

  @ReactMethod
  fun canMakePayments(promise: Promise) {
    // Runs on the scope because the Huawei check may block; Play and Amazon report their cores'
    // availability flags.
    scope.launch {
      if (isAmazon) {
        promise.resolve(amazonCore.isSupported)
        return@launch
      }
      if (isHuawei) {
        promise.resolve(hmsCore.checkEnvReady())
        return@launch
      }
      promise.resolve(core.isAvailable)
    }
  }

  @ReactMethod
  fun checkIntroEligibility(productIds: ReadableArray, promise: Promise) {
    // Returns an empty map; no eligibility is computed.
    promise.resolve(Arguments.createMap())
  }

  @ReactMethod
  fun collectDeviceIdentifiers(promise: Promise) {
    promise.resolve(Arguments.createMap())
  }

  @ReactMethod
  fun configureStore(storeName: String, promise: Promise) {
    // Matching ignores case, and any unrecognised name, including "play", falls back to Play.
    store = when {
      storeName.equals("amazon", ignoreCase = true) -> "amazon"
      storeName.equals("huawei", ignoreCase = true) -> "huawei"
      else -> "play"
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun consumePurchase(purchaseToken: String, promise: Promise) {
    // Always uses the Play core whatever store is configured.
    scope.launch {
      try {
        core.consumePurchase(purchaseToken)
        promise.resolve(true)
      } catch (e: Throwable) {
        rejectIap(promise, e)
      }
    }
  }

  @ReactMethod
  fun endConnection(promise: Promise) {
    // Runs on the calling thread, not the scope; Amazon only clears caches, Huawei releases, Play
    // closes.
    try {
      when {
        isAmazon -> amazonCore.clearCaches()
        isHuawei -> hmsCore.release()
        else -> core.close()
      }
      promise.resolve(true)
    } catch (e: Throwable) {
      rejectIap(promise, e)
    }
  }

  @ReactMethod
  fun fetchProducts(productIds: ReadableArray, productType: String?, promise: Promise) {
    // Null entries in the JS array are skipped.
    val ids = (0 until productIds.size()).mapNotNull { productIds.getString(it) }
    // The product type only affects the Play query; Amazon and Huawei take the ids alone.
    val type = resolveProductType(productType)
    scope.launch {
      try {
        val result = Arguments.createArray()
        when {
          isAmazon -> amazonCore.requestProductData(ids).forEach { result.pushMap(amazonProductDict(it)) }
          isHuawei -> hmsCore.queryProducts(ids).forEach { result.pushMap(hmsProductDict(it)) }
          else -> core.queryProductDetailsFor(ids, type).forEach { result.pushMap(productDict(it)) }
        }
        promise.resolve(result)
      } catch (e: Throwable) {
        rejectIap(promise, e)
      }
    }
  }

  @ReactMethod
  fun finishTransaction(purchaseToken: String, promise: Promise) {
    // With finishTransactions disabled the call resolves without acknowledging.
    if (!finishTransactions) {
      promise.resolve(true)
      return
    }
    scope.launch {
      try {
        when {
          isAmazon -> amazonCore.notifyFulfillment(purchaseToken)
          isHuawei -> hmsCore.acknowledgePurchase(purchaseToken)
          else -> core.acknowledgePurchase(purchaseToken)
        }
        promise.resolve(true)
      } catch (e: Throwable) {
        rejectIap(promise, e)
      }
    }
  }

  @ReactMethod
  fun getAdServicesAttributionToken(promise: Promise) {
    promise.resolve(null)
  }

  @ReactMethod
  fun getAvailablePurchases(productType: String?, promise: Promise) {
    val type = resolveProductType(productType)
    scope.launch {
      try {
        val result = Arguments.createArray()
        when {
          isAmazon -> {
            // Read before the updates request, so every returned receipt carries the same user id.
            val amazonUserId = amazonCore.userId
            amazonCore.requestPurchaseUpdates().forEach {
              result.pushMap(amazonPurchaseDict(it, amazonUserId))
            }
          }
          // Owned Huawei purchases are returned without a signature.
          isHuawei -> hmsCore.queryOwnedPurchases().forEach {
            result.pushMap(hmsPurchaseDict(it, null))
          }
          else -> core.queryPurchases(type).forEach { result.pushMap(purchaseDict(it)) }
        }
        promise.resolve(result)
      } catch (e: Throwable) {
        rejectIap(promise, e)
      }
    }
  }

  @ReactMethod
  fun getStorefront(promise: Promise) {
    // Huawei has no storefront; failures resolve null.
    scope.launch {
      try {
        when {
          isAmazon -> promise.resolve(amazonCore.marketplace)
          // Huawei resolves null; any thrown error also resolves null instead of rejecting.
          isHuawei -> promise.resolve(null)
          else -> promise.resolve(core.fetchCountryCode())
        }
      } catch (e: Throwable) {
        promise.resolve(null)
      }
    }
  }

  @ReactMethod
  fun getWinBackOffers(productId: String, promise: Promise) {
    // Returns an empty array; no offers are looked up.
    promise.resolve(Arguments.createArray())
  }

  @ReactMethod
  fun initConnection(showStoreMessagesAutomatically: Boolean, promise: Promise) {
    scope.launch {
      try {
        when {
          isAmazon -> {
            amazonCore.initialize()
            promise.resolve(true)
            // Startup restore: emit owned receipts not yet emitted; failures are ignored.
            runCatching {
              val amazonUserId = amazonCore.userId
              amazonCore.requestPurchaseUpdates().filter {
                emittedPurchaseKeys.add("amazon:${it.receiptId}")
              }.forEach { emit(EVENT_PURCHASE_UPDATED, amazonPurchaseDict(it, amazonUserId)) }
            }
          }
          isHuawei -> {
            hmsCore.ensureEnvReady()
            promise.resolve(true)
            // Startup restore: emit owned purchases not yet emitted; failures are ignored.
            runCatching {
              // Uses the same "huawei:" hash key as onHmsPurchaseUpdate, so a purchase restored
              // here is not emitted again by the purchase callback.
              hmsCore.queryOwnedPurchases()
                .filter { emittedPurchaseKeys.add("huawei:${it.hashCode()}") }
                .forEach { emit(EVENT_PURCHASE_UPDATED, hmsPurchaseDict(it, null)) }
            }
          }
          else -> {
            core.connect()
            promise.resolve(true)
            // Restore: emit unacknowledged owned purchases not yet emitted; failures are ignored.
            runCatching {
              // Queries both product types because the restore does not know which kind the app
              // sells.
              val owned = core.queryPurchases(BillingClient.ProductType.SUBS) +
                core.queryPurchases(BillingClient.ProductType.INAPP)
              // Already acknowledged purchases are skipped; only ones still awaiting
              // finishTransaction are re-emitted.
              owned.filter { !it.isAcknowledged }
                .filter { emittedPurchaseKeys.add(BillingUtils.purchaseKey(it.purchaseToken, it.purchaseState, it.isAcknowledged)) }
                .forEach { emit(EVENT_PURCHASE_UPDATED, purchaseDict(it)) }
            }
          }
        }
      } catch (e: Throwable) {
        // Only the connect step can reach here; restore failures are swallowed by runCatching.
        rejectIap(promise, e)
      }
    }
  }

  @ReactMethod
  fun presentCodeRedemptionSheet(promise: Promise) {
    promise.resolve(false)
  }

  @ReactMethod
  fun removeListeners(count: Double) {
    // JS passes a double, truncated here; the count never drops below zero, e.g. removing 3 with a
    // count of 1 gives 0, and later events queue again.
    synchronized(pendingEvents) { listenerCount = max(0, listenerCount - count.toInt()) }
  }

  @ReactMethod
  fun requestPurchase(
    productId: String,
    accountId: String?,
    obfuscatedProfileId: String?,
    options: ReadableMap?,
    promise: Promise
  ) {
    // Captured before launching, so the purchase flow uses the activity that was in front when the
    // call arrived.
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("E_SERVICE_ERROR", "no foreground activity")
      return
    }
    // A key that exists but holds null yields null through getString.
    val oldToken =
      options?.takeIf { it.hasKey("oldPurchaseToken") }?.getString("oldPurchaseToken")
    // Null when the key is missing or explicitly null, so the backend gets no replacement mode.
    val replacementMode =
      if (options?.hasKey("replacementMode") == true && !options.isNull("replacementMode")) {
        options.getInt("replacementMode")
      } else null

    scope.launch {
      try {
        when {
          isAmazon -> amazonCore.purchase(
            sku = productId,
            accountId = accountId,
            obfuscatedProfileId = obfuscatedProfileId,
            oldPurchaseToken = oldToken,
            replacementMode = replacementMode,
            activity = activity
          )

          isHuawei -> hmsCore.launchPurchase(
            productId = productId,
            accountId = accountId,
            obfuscatedProfileId = obfuscatedProfileId,
            oldPurchaseToken = oldToken,
            replacementMode = replacementMode,
            activity = activity
          )

          else -> core.launchPurchase(
            productId = productId,
            obfuscatedAccountId = accountId,
            offerToken = null,
            oldPurchaseToken = oldToken,
            replacementMode = replacementMode,
            activity = activity
          )
        }
        // Resolves null once the flow is launched; the outcome arrives later as a purchase event,
        // not through this promise.
        promise.resolve(null)
      } catch (e: Throwable) {
        rejectIap(promise, e)
      }
    }
  }

  @ReactMethod
  fun setFinishTransactions(enabled: Boolean, promise: Promise) {
    finishTransactions = enabled
    promise.resolve(true)
  }

  @ReactMethod
  fun showInAppMessages(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("E_SERVICE_ERROR", "no foreground activity")
      return
    }
    // Amazon forwards the activity to its core, Play shows its in-app messages, and Huawei only
    // resolves.
    scope.launch {
      try {
        if (isAmazon) {
          amazonCore.onActivity(activity)
        } else if (!isHuawei) {
          // Nothing is shown on Huawei.
          core.showInAppMessages(activity)
        }
        promise.resolve(true)
      } catch (e: Throwable) {
        rejectIap(promise, e)
      }
    }
  }

  // endregion

  // region Huawei activity result

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Only results with request code 4002 reach hmsCore, and only while the Huawei store is
    // selected.
    if (isHuawei && requestCode == 4002) {
      hmsCore.handleActivityResult(activity, data)
    }
  }

  /**
   * New intents are ignored.
   */
  override fun onNewIntent(intent: Intent) {}

  // endregion

  private fun resolveProductType(productType: String?): String =
    if (productType?.equals("inapp", ignoreCase = true) == true) {
      BillingClient.ProductType.INAPP
    } else {
      BillingClient.ProductType.SUBS
    }

  /**
   * The Amazon and Huawei cores are only cleaned up when they are the current store, which keeps
   * the lazy ones from being created at teardown; the scope is cancelled last.
   */
  override fun invalidate() {
    super.invalidate()
    core.close()
    if (store == "amazon") amazonCore.clearCaches()
    if (store == "huawei") hmsCore.release()
    reactContext.removeActivityEventListener(this)
    scope.cancel()
  }

  override fun getName(): String = NAME

  companion object {
    /**
     * The name JS uses to look up this native module, returned by getName.
     */
    const val NAME = "BelteFenIap"
    /**
     * These event names must match the names the JS side subscribes to.
     */
    private const val EVENT_PURCHASE_UPDATED = "beltefen-purchase-updated"
    private const val EVENT_PURCHASE_ERROR = "beltefen-purchase-error"
  }
}
