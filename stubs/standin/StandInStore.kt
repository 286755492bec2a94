// Stand-in state shared by the billing stand-ins (Google Play Billing, Huawei HMS IAP; the real stores can't be
// reached here): the products of stubs/store-catalogue.json and, per app and store, what was bought. A store
// answers unpaid: its purchase flows end as cancelled unless a test sets it to paid. See README.
package standin

import android.content.Context
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray

class StandInStore private constructor() {
  class Product(
    val productId: String, val type: String, val title: String, val description: String, val priceMicros: Long,
    val currency: String, val formattedPrice: String, val basePlanId: String?, val billingPeriod: String?
  )

  class Owned(val productId: String, val type: String, val token: String, val orderId: String, val time: Long) {
    @Volatile var acknowledged = false
  }

  /** False (unpaid) unless a test sets it: only then does a purchase flow end with a purchase. */
  @Volatile var paid = false
  val owned = CopyOnWriteArrayList<Owned>()

  fun buy(product: Product): Owned =
    Owned(product.productId, product.type, UUID.randomUUID().toString(), "SI." + UUID.randomUUID(), System.currentTimeMillis())
      .also { owned += it }

  companion object {
    private val stores = WeakHashMap<Context, MutableMap<String, StandInStore>>()

    val catalogue: List<Product> by lazy {
      val json = JSONArray(StandInStore::class.java.getResource("/store-catalogue.json")!!.readText())
      (0 until json.length()).map { json.getJSONObject(it) }.map {
        Product(
          it.getString("productId"), it.getString("type"), it.getString("title"), it.getString("description"),
          it.getLong("priceMicros"), it.getString("currency"), it.getString("formattedPrice"),
          it.optString("basePlanId").ifEmpty { null }, it.optString("billingPeriod").ifEmpty { null }
        )
      }
    }

    /** The state of one store ("play", "huawei") for the app of [context]; each app starts unpaid with nothing owned. */
    @JvmStatic
    @Synchronized
    fun of(context: Context, store: String): StandInStore =
      stores.getOrPut(context.applicationContext) { HashMap() }.getOrPut(store) { StandInStore() }
  }
}
