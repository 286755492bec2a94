// Stand-in for Huawei HMS IAP (com.huawei.hms:iap, not served to this build): its requests and results. Only the
// members the app calls. See README.
package com.huawei.hms.iap.entity

import com.huawei.hms.support.api.client.Status
import org.json.JSONObject

object OrderStatusCode {
  const val ORDER_STATE_SUCCESS = 0
  const val ORDER_STATE_CANCEL = 60000
  const val ORDER_PRODUCT_OWNED = 60051
}

class IsEnvReadyResult

class ProductInfoReq {
  var priceType = 0
  var productIds: List<String> = emptyList()
}

class PurchaseIntentReq {
  var priceType = 0
  var productId: String? = null
}

class OwnedPurchasesReq {
  var priceType = 0
}

class ProductInfo(val productId: String, val productName: String, val productDesc: String?, val price: String, val currency: String)

class ProductInfoResult(val productInfoList: List<ProductInfo>?)

class OwnedPurchasesResult(val inAppPurchaseDataList: List<String>?)

class PurchaseIntentResult(val status: Status?)

class PurchaseResultInfo(val returnCode: Int, val inAppPurchaseData: String?, val inAppDataSignature: String?)

/** A purchase, read from the JSON the store hands over. */
class InAppPurchaseData(json: String) {
  private val data = JSONObject(json)
  val productId: String? = data.optString("productId", null)
  val purchaseToken: String? = data.optString("purchaseToken", null)
  val orderID: String? = data.optString("orderId", null)
  val purchaseTime = data.optLong("purchaseTime")
  val purchaseState = data.optInt("purchaseState", -1)
}
