// Stand-in for Google Play Billing's Kotlin extensions (com.android.billingclient:billing-ktx 7, not served to this
// build): the suspend calls, answered from the stand-in store (stubs/store-catalogue.json and what was bought).
// Only the members the app calls. See README.
package com.android.billingclient.api

import com.android.billingclient.api.BillingClient.BillingResponseCode

class ConsumeResult(val billingResult: BillingResult)

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
  val owned = store.owned.firstOrNull { it.token == params.purchaseToken }
    ?: return BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token")
  owned.acknowledged = true
  return BillingResult(BillingResponseCode.OK)
}

/** Consuming takes a one-time product out of what is owned, so that it can be bought again. */
suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult {
  val owned = store.owned.firstOrNull { it.token == params.purchaseToken && it.type == BillingClient.ProductType.INAPP }
    ?: return ConsumeResult(BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No one-time purchase with this token"))
  store.owned.remove(owned)
  return ConsumeResult(BillingResult(BillingResponseCode.OK))
}

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
  ProductDetailsResult(
    BillingResult(BillingResponseCode.OK),
    standin.StandInStore.catalogue
      .filter { entry -> params.productList.any { it.productId == entry.productId && it.productType == entry.type } }
      .map { ProductDetails(it) }
  )

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
  PurchasesResult(
    BillingResult(BillingResponseCode.OK),
    store.owned.filter { it.type == params.productType }.map { Purchase(it) }
  )
