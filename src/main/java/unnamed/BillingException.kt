package unnamed

/** A store failure with the E_* code that the JS side receives as the rejection code. */
class BillingException(private val code: String, message: String) : Exception(message) {
  fun code(): String = code
}
