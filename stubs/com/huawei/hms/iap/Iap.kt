// Stand-in for Huawei HMS IAP (com.huawei.hms:iap, not served to this build; HMS Core can't run here). Only the
// members the app calls. The environment is ready, the products are those of stubs/store-catalogue.json
// ("subs" is price type 2, "inapp" 1), and it answers unpaid: the purchase screen ends as cancelled (60000) and
// nothing is owned, unless a test sets standin.StandInStore.of(context, "huawei").paid. See README.
package com.huawei.hms.iap

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.huawei.hmf.tasks.Task
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.support.api.client.Status
import org.json.JSONObject
import standin.StandInStore

object Iap {
  @JvmStatic
  fun getIapClient(context: Context) = IapClient(StandInStore.of(context, "huawei"))
}

class IapApiException internal constructor(val statusCode: Int, message: String) : Exception(message)

class IapClient internal constructor(private val store: StandInStore) {
  private fun priceType(type: String) = if (type == "subs") 2 else 1

  private fun purchaseData(owned: StandInStore.Owned) = JSONObject()
    .put("productId", owned.productId).put("purchaseToken", owned.token).put("orderId", owned.orderId)
    .put("purchaseTime", owned.time).put("purchaseState", 0).toString()

  /**
   * Always a ready environment here, while HMS Core reports not ready when, for one, no HUAWEI ID
   * is signed in.
   */
  val isEnvReady: Task<IsEnvReadyResult> get() = Task(IsEnvReadyResult(), null)

  /**
   * The task comes back already finished, so listeners run at once on the calling thread, unlike
   * HMS, which completes it later.
   */
  fun obtainProductInfo(req: ProductInfoReq): Task<ProductInfoResult> = Task(
    ProductInfoResult(
      StandInStore.catalogue.filter { it.productId in req.productIds && priceType(it.type) == req.priceType }
        .map { ProductInfo(it.productId, it.title, it.description, it.formattedPrice, it.currency) }
    ),
    null
  )

  fun createPurchaseIntent(req: PurchaseIntentReq): Task<PurchaseIntentResult> {
    val product = StandInStore.catalogue.firstOrNull { it.productId == req.productId && priceType(it.type) == req.priceType }
      // 60003: the product is invalid.
      ?: return Task(null, IapApiException(60003, "Product ${req.productId} not found"))
    return Task(PurchaseIntentResult(Status {
      val data = Intent()
      when {
        store.owned.any { it.productId == product.productId } -> Activity.RESULT_OK to data.putExtra("returnCode", OrderStatusCode.ORDER_PRODUCT_OWNED)
        !store.paid -> Activity.RESULT_CANCELED to data.putExtra("returnCode", OrderStatusCode.ORDER_STATE_CANCEL)
        else -> Activity.RESULT_OK to data.putExtra("returnCode", OrderStatusCode.ORDER_STATE_SUCCESS)
          .putExtra("inAppPurchaseData", purchaseData(store.buy(product)))
      }
    }), null)
  }

  fun obtainOwnedPurchases(req: OwnedPurchasesReq): Task<OwnedPurchasesResult> =
    Task(OwnedPurchasesResult(store.owned.filter { priceType(it.type) == req.priceType }.map(::purchaseData)), null)

  /**
   * The signature is always null in this stub; HMS IAP hands one with the purchase data.
   */
  fun parsePurchaseResultInfoFromIntent(data: Intent) =
    PurchaseResultInfo(data.getIntExtra("returnCode", OrderStatusCode.ORDER_STATE_CANCEL), data.getStringExtra("inAppPurchaseData"), null)
}
