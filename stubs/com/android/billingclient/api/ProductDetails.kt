// Stand-in for Google Play Billing (com.android.billingclient:billing 7, not served to this build): a product of
// stubs/store-catalogue.json and a purchase of the stand-in store. Only the members the app calls. See README.
package com.android.billingclient.api

import standin.StandInStore

class ProductDetails internal constructor(internal val entry: StandInStore.Product) {
  class OneTimePurchaseOfferDetails(val priceAmountMicros: Long, val priceCurrencyCode: String, val formattedPrice: String)

  class SubscriptionOfferDetails(
    val offerToken: String, val basePlanId: String, val offerId: String?, val pricingPhases: PricingPhases
  )

  class PricingPhases(val pricingPhaseList: List<PricingPhase>)

  class PricingPhase(
    val priceAmountMicros: Long, val priceCurrencyCode: String, val formattedPrice: String,
    val billingPeriod: String, val recurrenceMode: Int
  )

  val productId get() = entry.productId
  val title get() = entry.title
  val description get() = entry.description
  val productType get() = entry.type

  val oneTimePurchaseOfferDetails = if (entry.type != BillingClient.ProductType.INAPP) null
    else OneTimePurchaseOfferDetails(entry.priceMicros, entry.currency, entry.formattedPrice)

  /** One base plan per subscription, renewing without end (recurrence mode 1). */
  val subscriptionOfferDetails = if (entry.type != BillingClient.ProductType.SUBS) null else listOf(
    SubscriptionOfferDetails(
      "${entry.productId}:${entry.basePlanId}", entry.basePlanId!!, null,
      PricingPhases(listOf(PricingPhase(entry.priceMicros, entry.currency, entry.formattedPrice, entry.billingPeriod!!, 1)))
    )
  )
}

/** A snapshot of an owned product, as the store reports it. */
class Purchase internal constructor(owned: StandInStore.Owned) {
  object PurchaseState {
    const val PURCHASED = 1
    const val PENDING = 2
  }

  val products = listOf(owned.productId)
  val purchaseToken = owned.token
  val orderId: String? = owned.orderId
  val purchaseTime = owned.time
  val isAcknowledged = owned.acknowledged
  val purchaseState = PurchaseState.PURCHASED
}
