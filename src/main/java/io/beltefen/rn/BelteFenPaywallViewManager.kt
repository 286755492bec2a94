/*
 * Creates PaywallView instances for React Native, passes string props from JavaScript to the view,
 * and turns the view's purchase and dismiss callbacks into direct events. Props come in through
 * the delegate returned by getDelegate, which calls the setters below. Two of the setters first
 * parse JSON: one into a flat map, one into a ProductVisibilityContext. Outgoing events go through
 * dispatch, which finds the dispatcher for the view's tag and stamps each event with the view's
 * surface id. The exported constants link the internal "top" event names to the onPurchase and
 * onDismiss props.
 */
package io.beltefen.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import org.json.JSONObject
import unnamed.PaywallView
import unnamed.PaywallViewManagerDelegate
import unnamed.PaywallViewManagerInterface
import unnamed.ProductVisibilityContext

class BelteFenPaywallViewManager : SimpleViewManager<PaywallView>(),
  PaywallViewManagerInterface {

  private val delegate: ViewManagerDelegate<PaywallView> =
    PaywallViewManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<PaywallView> = delegate

  override fun getName() = REACT_CLASS

  /**
   * The event is built only when a dispatcher exists for the view's tag; otherwise it is dropped
   * with no error. The factory takes the surface id so each event carries both surface and view
   * id.
   */
  private fun dispatch(reactContext: ThemedReactContext, view: PaywallView, make: (Int) -> Event<*>) {
    val dispatcher: EventDispatcher? =
      UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)
    if (dispatcher != null) {
      val surfaceId = UIManagerHelper.getSurfaceId(view)
      dispatcher.dispatchEvent(make(surfaceId))
    }
  }

  /**
   * Keys must equal the names returned by getEventName in PurchaseEvent and DismissEvent, or the
   * events will not reach onPurchase and onDismiss.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any?> = mapOf(
    EVENT_ON_PURCHASE to mapOf("registrationName" to "onPurchase"),
    EVENT_ON_DISMISS to mapOf("registrationName" to "onDismiss")
  )

  override fun setIdentifier(view: PaywallView, value: String?) {
    view.setIdentifier(value)
  }

  override fun setDocumentJson(view: PaywallView, value: String?) {
    view.setDocumentJson(value)
  }

  override fun setVariablesJson(view: PaywallView, value: String?) {
    // Blank or malformed JSON turns into null rather than an exception, so the view receives null
    // variables.
    view.setVariables(parseJsonToMap(value))
  }

  override fun setLocale(view: PaywallView, value: String?) {
    view.setLocale(value)
  }

  override fun setUserContextJson(view: PaywallView, value: String?) {
    view.setUserContext(parseUserContext(value))
  }

  /**
   * Converts only the top level: nested objects and arrays stay as JSONObject or JSONArray values,
   * and JSON null becomes Kotlin null. For example, {"a":1,"b":null} gives {a=1, b=null}. A parse
   * error, or JSON whose top level is not an object, returns null.
   */
  private fun parseJsonToMap(raw: String?): Map<String, Any?>? {
    if (raw.isNullOrBlank()) return null
    return runCatching {
      val json = JSONObject(raw)
      buildMap<String, Any?> {
        val keys = json.keys()
        while (keys.hasNext()) {
          val key = keys.next()
          val value: Any? = when (val any = json.get(key)) {
            JSONObject.NULL -> null
            else -> any
          }
          put(key, value)
        }
      }
    }.getOrNull()
  }

  private fun parseUserContext(raw: String?): ProductVisibilityContext? {
    if (raw.isNullOrBlank()) return null
    // Invalid JSON nulls out the whole context, while a missing key nulls out only its own field.
    // Present keys go through opt* coercion, so "isNewUser":"yes" becomes false.
    val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    return ProductVisibilityContext(
      isNewUser = if (obj.has("isNewUser")) obj.optBoolean("isNewUser") else null,
      hasUsedTrial = if (obj.has("hasUsedTrial")) obj.optBoolean("hasUsedTrial") else null,
      country = if (obj.has("country")) obj.optString("country") else null,
      // Defaults to "android" when no platform is given.
      platform = if (obj.has("platform")) obj.optString("platform") else "android",
      daysSinceInstall = if (obj.has("daysSinceInstall")) obj.optInt("daysSinceInstall") else null
    )
  }

  companion object {
    const val REACT_CLASS = "BelteFenPaywallView"
    private const val EVENT_ON_PURCHASE = "topPurchase"
    private const val EVENT_ON_DISMISS = "topDismiss"
  }

  /**
   * The product id is sent twice, under "productId" and under "identifier".
   */
  private class PurchaseEvent(surfaceId: Int, viewId: Int, private val productId: String) : Event<PurchaseEvent>(surfaceId, viewId) {
    override fun getEventName() = EVENT_ON_PURCHASE
    override fun getEventData(): WritableMap = Arguments.createMap().apply {
      putString("productId", productId)
      putString("identifier", productId)
    }
  }
  /**
   * Dismiss carries an empty payload.
   */
  private class DismissEvent(surfaceId: Int, viewId: Int) : Event<DismissEvent>(surfaceId, viewId) {
    override fun getEventName() = EVENT_ON_DISMISS
    override fun getEventData(): WritableMap = Arguments.createMap()
  }

  override fun createViewInstance(reactContext: ThemedReactContext): PaywallView {
    val view = PaywallView(reactContext)
    // The callbacks read view.id when they fire, not at creation, so they use whatever id the view
    // holds at that time.
    view.setOnPurchase { productId ->
      dispatch(reactContext, view) { surfaceId -> PurchaseEvent(surfaceId, view.id, productId) }
    }
    // Dismiss is dispatched the same way, and it also reads view.id only at the moment the
    // callback fires.
    view.setOnDismiss {
      dispatch(reactContext, view) { surfaceId -> DismissEvent(surfaceId, view.id) }
    }
    return view
  }
}
