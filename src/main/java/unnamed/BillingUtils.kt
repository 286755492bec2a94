/*
 * Turns Play Billing results into the app's terms: a success test on the response code, a
 * BillingException carrying the E_* code the JS side rejects with, and the key that tells Play
 * purchases apart.
 */
package unnamed

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult

object BillingUtils {
  /** The de-duplication key of a Play purchase; the same on the listener and the restore path. */
  fun purchaseKey(purchaseToken: String, purchaseState: Int, isAcknowledged: Boolean): String =
    "play:$purchaseToken:$purchaseState:$isAcknowledged"

  fun isSuccess(responseCode: Int): Boolean = responseCode == BillingResponseCode.OK

  fun toException(result: BillingResult): BillingException {
    // Only cancel, already-owned and unavailable get their own code; any other response becomes
    // E_SERVICE_ERROR.
    val code = when (result.responseCode) {
      BillingResponseCode.USER_CANCELED -> "E_USER_CANCELLED"
      BillingResponseCode.ITEM_ALREADY_OWNED -> "E_ALREADY_OWNED"
      BillingResponseCode.ITEM_UNAVAILABLE -> "E_ITEM_UNAVAILABLE"
      else -> "E_SERVICE_ERROR"
    }
    // A blank debug message is replaced by one naming the numeric response code.
    return BillingException(code, result.debugMessage.ifBlank { "Billing response ${result.responseCode}" })
  }
}
