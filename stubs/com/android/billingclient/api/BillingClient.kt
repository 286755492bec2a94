// Stand-in for Google Play Billing (com.android.billingclient:billing 7, not served to this build; the Play Store
// can't run here). Only the members the app calls. It connects at once, sells the products of
// stubs/store-catalogue.json and answers unpaid: a purchase flow ends as cancelled and nothing is owned, unless a
// test sets standin.StandInStore.of(context, "play").paid. See README.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.Locale
import standin.StandInStore

class BillingClient private constructor(context: Context, private val listener: PurchasesUpdatedListener) {
  internal val store = StandInStore.of(context, "play")

  @Volatile
  var isReady = false
    private set

  object BillingResponseCode {
    const val SERVICE_DISCONNECTED = -1
    const val OK = 0
    const val USER_CANCELED = 1
    const val SERVICE_UNAVAILABLE = 2
    const val ITEM_UNAVAILABLE = 4
    const val ERROR = 6
    const val ITEM_ALREADY_OWNED = 7
    const val ITEM_NOT_OWNED = 8
    const val NETWORK_ERROR = 12
  }

  object ProductType {
    const val INAPP = "inapp"
    const val SUBS = "subs"
  }

  class Builder internal constructor(private val context: Context) {
    private var listener: PurchasesUpdatedListener? = null

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

    fun enablePendingPurchases(@Suppress("UNUSED_PARAMETER") params: PendingPurchasesParams) = this

    fun build() = BillingClient(context, listener!!)
  }

  fun startConnection(listener: BillingClientStateListener) {
    isReady = true
    listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
  }

  fun endConnection() {
    isReady = false
  }

  /** The country of the Play account: here the device's. */
  fun getBillingConfigAsync(
    @Suppress("UNUSED_PARAMETER") params: GetBillingConfigParams,
    listener: BillingConfigResponseListener
  ) = listener.onBillingConfigResponse(BillingResult(BillingResponseCode.OK), BillingConfig(Locale.getDefault().country))

  /** The purchase screen: its outcome reaches the PurchasesUpdatedListener on the UI thread. */
  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    val product = params.productDetailsParamsList.first().productDetails
    activity.runOnUiThread {
      when {
        store.owned.any { it.productId == product.productId } ->
          listener.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        !store.paid -> listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Purchase cancelled"), null)
        else -> listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(Purchase(store.buy(product.entry))))
      }
    }
    return BillingResult(BillingResponseCode.OK)
  }

  /** No in-app message is due here (no payment issue to show). */
  fun showInAppMessages(
    @Suppress("UNUSED_PARAMETER") activity: Activity,
    @Suppress("UNUSED_PARAMETER") params: InAppMessageParams,
    listener: InAppMessageResponseListener
  ): BillingResult {
    listener.onInAppMessageResponse(InAppMessageResult())
    return BillingResult(BillingResponseCode.OK)
  }

  companion object {
    @JvmStatic
    fun newBuilder(context: Context) = Builder(context)
  }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class BillingConfig(val countryCode: String)

class InAppMessageResult

interface BillingClientStateListener {
  fun onBillingSetupFinished(result: BillingResult)

  fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface BillingConfigResponseListener {
  fun onBillingConfigResponse(billingResult: BillingResult, billingConfig: BillingConfig?)
}

fun interface InAppMessageResponseListener {
  fun onInAppMessageResponse(inAppMessageResult: InAppMessageResult)
}
