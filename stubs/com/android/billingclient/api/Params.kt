// Stand-in for Google Play Billing (com.android.billingclient:billing 7, not served to this build): the request
// parameters and their builders. Only the members the app calls. See README.
package com.android.billingclient.api

class PendingPurchasesParams private constructor() {
  class Builder {
    fun enableOneTimeProducts() = this

    fun build() = PendingPurchasesParams()
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}

class GetBillingConfigParams private constructor() {
  class Builder {
    fun build() = GetBillingConfigParams()
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}

class InAppMessageParams private constructor() {
  class Builder {
    fun addAllInAppMessageCategoriesToShow() = this

    fun build() = InAppMessageParams()
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}

class QueryProductDetailsParams private constructor(internal val productList: List<Product>) {
  class Product private constructor(internal val productId: String, internal val productType: String) {
    class Builder {
      private var productId = ""
      private var productType = ""

      fun setProductId(productId: String) = apply { this.productId = productId }

      fun setProductType(productType: String) = apply { this.productType = productType }

      /**
       * An unset id or type builds here as an empty string, where Play Billing's builder throws
       * instead.
       */
      fun build() = Product(productId, productType)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var productList = emptyList<Product>()

    fun setProductList(productList: List<Product>) = apply { this.productList = productList }

    fun build() = QueryProductDetailsParams(productList)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}

class QueryPurchasesParams private constructor(internal val productType: String) {
  class Builder {
    private var productType = ""

    fun setProductType(productType: String) = apply { this.productType = productType }

    /**
     * An unset product type builds here as an empty string, where Play Billing throws.
     */
    fun build() = QueryPurchasesParams(productType)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}

class AcknowledgePurchaseParams private constructor(internal val purchaseToken: String) {
  class Builder {
    private var purchaseToken = ""

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

    /**
     * An unset token builds here as an empty string, where Play Billing throws.
     */
    fun build() = AcknowledgePurchaseParams(purchaseToken)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}

class ConsumeParams private constructor(internal val purchaseToken: String) {
  class Builder {
    private var purchaseToken = ""

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

    fun build() = ConsumeParams(purchaseToken)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}

/** What the purchase screen sells; the stand-in reads the product, the other values only travel with it. */
class BillingFlowParams private constructor(internal val productDetailsParamsList: List<ProductDetailsParams>) {
  class ProductDetailsParams private constructor(internal val productDetails: ProductDetails) {
    class Builder {
      private var productDetails: ProductDetails? = null

      fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

      fun setOfferToken(@Suppress("UNUSED_PARAMETER") offerToken: String) = this

      fun build() = ProductDetailsParams(productDetails!!)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  class SubscriptionUpdateParams private constructor() {
    object ReplacementMode {
      const val WITH_TIME_PRORATION = 1
    }

    class Builder {
      fun setOldPurchaseToken(@Suppress("UNUSED_PARAMETER") purchaseToken: String) = this

      fun setSubscriptionReplacementMode(@Suppress("UNUSED_PARAMETER") replacementMode: Int) = this

      fun build() = SubscriptionUpdateParams()
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var productDetailsParamsList = emptyList<ProductDetailsParams>()

    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

    fun setObfuscatedAccountId(@Suppress("UNUSED_PARAMETER") accountId: String) = this

    fun setObfuscatedProfileId(@Suppress("UNUSED_PARAMETER") profileId: String) = this

    fun setSubscriptionUpdateParams(@Suppress("UNUSED_PARAMETER") params: SubscriptionUpdateParams) = this

    fun build() = BillingFlowParams(productDetailsParamsList)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
