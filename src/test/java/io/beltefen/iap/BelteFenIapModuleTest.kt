/*
 * Tests the BelteFenIap module through MainApplication's React host with MainActivity set up. open
 * configures a store by name, and call drives the main looper until a promise settles. Purchase
 * results arrive as JS events, read back from the React context's recorded messages. The "play",
 * "huawei" and "amazon" stores are exercised, including StandInStore's paid flag. Paid purchases
 * must be emitted once across restores, then acknowledged or consumed, and unpaid or refused
 * purchases must end as error codes or error events.
 */
package io.beltefen.iap

import android.os.Looper.getMainLooper
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.RecordingPromise
import com.musicapp.lyra.MainActivity
import com.musicapp.lyra.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInStore

/** The module as the JS side uses it: through MainApplication's host, with MainActivity in front. */
@RunWith(RobolectricTestRunner::class)
class BelteFenIapModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * A getter, so each access reads the host's current instance manager.
   */
  private val manager get() = app.reactNativeHost.reactInstanceManager

  /**
   * Sets up the activity and registers listeners for both purchase events before configuring the
   * store. configureStore must resolve true before any other call.
   */
  private fun open(store: String) {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    manager.callMethod(NAME, "addListener", UPDATED)
    manager.callMethod(NAME, "addListener", ERROR)
    assertEquals(true, call("configureStore", store).value)
  }

  /** Calls a module method as JS does and runs the main thread until its promise settles. */
  private fun call(method: String, vararg args: Any?): RecordingPromise {
    val promise = manager.callMethod(NAME, method, *args) as RecordingPromise
    // The loop alternates main-looper runs with 10 ms waits, so a promise settled from a
    // main-thread task or from another thread is seen within the 60 s deadline.
    val deadline = System.currentTimeMillis() + 60_000
    while (!promise.isSettled && System.currentTimeMillis() < deadline) {
      shadowOf(getMainLooper()).idle()
      promise.await(10)
    }
    // One more idle lets events posted as the promise settled reach jsMessages before the caller
    // inspects them.
    shadowOf(getMainLooper()).idle()
    assertTrue("$method settles", promise.isSettled)
    return promise
  }

  /**
   * Events recorded for the React context so far, filtered by event name.
   */
  private fun events(name: String) =
    manager.currentReactContext!!.jsMessages.filter { it.kind == "event" && it.name == name }.map { it.data as ReadableMap }

  private fun list(promise: RecordingPromise) = promise.value as ReadableArray

  @Test
  fun playConnectsAndListsProductsByType() {
    open("play")
    assertEquals(true, call("initConnection", false).value)
    assertEquals(true, call("canMakePayments").value)
    // Both ids are asked for as "subs", but only the monthly subscription comes back.
    val subs = list(call("fetchProducts", listOf(MONTHLY, LIFETIME), "subs"))
    assertEquals(1, subs.size())
    val phase = subs.getMap(0).getArray("subscriptionOfferDetails").getMap(0).getMap("pricingPhases")
      .getArray("pricingPhaseList").getMap(0)
    // The price is in micros: 4990000 is 4.99 for a one-month period.
    assertEquals("4990000", phase.getString("priceAmountMicros"))
    assertEquals("P1M", phase.getString("billingPeriod"))
    val lifetime = list(call("fetchProducts", listOf(LIFETIME), "inapp")).getMap(0)
    assertEquals(99.99, lifetime.getDouble("price"), 1e-9)
    assertEquals("US", call("getStorefront").value)
    assertEquals(true, call("endConnection").value)
  }

  @Test
  fun playUnpaidPurchaseEndsCancelled() {
    open("play")
    call("initConnection", false)
    // The purchase request itself resolves without error. The cancellation arrives as an error
    // event, and nothing is purchased or emitted.
    assertNull(call("requestPurchase", MONTHLY, "account-1", null, null).errorCode)
    assertEquals(listOf("E_USER_CANCELLED"), events(ERROR).map { it.getString("code") })
    assertEquals(0, list(call("getAvailablePurchases", "subs")).size())
    assertTrue(events(UPDATED).isEmpty())
  }

  @Test
  fun playPaidPurchaseIsEmittedOnceAcknowledgedAndConsumed() {
    StandInStore.of(app, "play").paid = true
    open("play")
    call("initConnection", false)
    call("requestPurchase", LIFETIME, null, null, null)
    val purchase = events(UPDATED).single()
    assertEquals(LIFETIME, purchase.getString("productId"))
    assertEquals(false, purchase.getBoolean("isAcknowledged"))
    val token = purchase.getString("purchaseToken")

    // The restore finds the same unacknowledged purchase: no second event.
    call("initConnection", false)
    assertEquals(1, events(UPDATED).size)

    // finishTransaction acknowledges the purchase. Consuming it later removes it from the
    // available purchases.
    assertEquals(true, call("finishTransaction", token).value)
    assertEquals(true, list(call("getAvailablePurchases", "inapp")).getMap(0).getBoolean("isAcknowledged"))
    call("initConnection", false)
    assertEquals(1, events(UPDATED).size)

    assertEquals(true, call("showInAppMessages").value)
    assertEquals(true, call("consumePurchase", token).value)
    assertEquals(0, list(call("getAvailablePurchases", "inapp")).size())
  }

  @Test
  fun purchaseIsRefusedForUnknownProductOrWithoutActivity() {
    open("play")
    assertEquals("E_ITEM_UNAVAILABLE", call("requestPurchase", "no_such_product", null, null, null).errorCode)

    // Ending the host leaves no foreground activity. requestPurchase then rejects its promise with
    // E_SERVICE_ERROR and emits no error event.
    app.reactNativeHost.reactInstanceManager.onHostDestroy()
    val refused = call("requestPurchase", MONTHLY, null, null, null)
    assertEquals("E_SERVICE_ERROR", refused.errorCode)
    assertEquals("no foreground activity", refused.errorMessage)
    assertTrue(events(ERROR).isEmpty())
  }

  @Test
  fun huaweiListsSubscriptionsAndEndsUnpaidPurchaseCancelled() {
    open("Huawei")
    assertEquals(true, call("initConnection", false).value)
    assertEquals(true, call("canMakePayments").value)
    // As with play, only the subscription is listed; unlike play, the storefront is null.
    val products = list(call("fetchProducts", listOf(MONTHLY, LIFETIME), "subs"))
    assertEquals(MONTHLY, products.getMap(0).getString("productId"))
    assertEquals(1, products.size())
    assertNull(call("getStorefront").value)

    // An unpaid purchase ends as an E_USER_CANCELLED error event, as with play, not as a rejected
    // promise.
    assertNull(call("requestPurchase", MONTHLY, null, null, null).errorCode)
    assertEquals(listOf("E_USER_CANCELLED"), events(ERROR).map { it.getString("code") })
    assertEquals(0, list(call("getAvailablePurchases", "subs")).size())
  }

  @Test
  fun huaweiPaidPurchaseIsEmittedOnceAcrossRestore() {
    StandInStore.of(app, "huawei").paid = true
    open("huawei")
    call("initConnection", false)
    // A paid yearly purchase is emitted once with its store name. After finishTransaction and a
    // restore it is still listed, without a second event.
    call("requestPurchase", YEARLY, null, null, null)
    val purchase = events(UPDATED).single()
    assertEquals("huawei", purchase.getString("store"))
    assertEquals(YEARLY, purchase.getString("productId"))

    assertEquals(true, call("finishTransaction", purchase.getString("purchaseToken")).value)
    call("initConnection", false)
    assertEquals(1, events(UPDATED).size)
    assertEquals(YEARLY, list(call("getAvailablePurchases", "subs")).getMap(0).getString("productId"))
  }

  @Test
  fun amazonWithoutAppstoreRejectsAndNeverPurchases() {
    open("amazon")
    assertEquals(true, call("initConnection", false).value)
    assertEquals(true, call("canMakePayments").value)
    // With the amazon store, connecting and the payment check both report true, yet the purchase
    // is refused with E_ITEM_UNAVAILABLE and nothing is emitted.
    assertEquals("E_ITEM_UNAVAILABLE", call("requestPurchase", MONTHLY, null, null, null).errorCode)
    assertTrue(events(UPDATED).isEmpty())
  }

  /**
   * The module name, the two event names registered in open, and the product ids used across the
   * tests.
   */
  private companion object {
    const val NAME = "BelteFenIap"
    const val UPDATED = "beltefen-purchase-updated"
    const val ERROR = "beltefen-purchase-error"
    const val MONTHLY = "lyra_premium_monthly"
    const val YEARLY = "lyra_premium_yearly"
    const val LIFETIME = "lyra_lifetime"
  }
}
