package unnamed

import android.widget.FrameLayout
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import com.facebook.react.uimanager.ThemedReactContext
import io.beltefen.purchases.PaywallDocument
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * The view of BelteFenPaywallView: BelteFenPaywall in a ComposeView, showing the document from documentJson, or
 * else the placement named by identifier. The props are state, so a change shows at once.
 */
class PaywallView(context: ThemedReactContext) : FrameLayout(context) {
    private val identifier = mutableStateOf<String?>(null)
    private val document = mutableStateOf<PaywallDocument?>(null)
    private val variables = mutableStateOf<Map<String, String>?>(null)
    private val locale = mutableStateOf<String?>(null)
    private val userContext = mutableStateOf<ProductVisibilityContext?>(null)
    private var onPurchase: (String) -> Unit = {}
    private var onDismiss: () -> Unit = {}

    init {
        val composeView = ComposeView(context)
        composeView.setContent {
            BelteFenPaywall(
                placement = identifier.value,
                document = document.value,
                onPurchase = { onPurchase(it) },
                onDismiss = { onDismiss() },
                variables = variables.value,
                locale = locale.value,
                eligibility = userContext.value,
            )
        }
        addView(composeView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setIdentifier(value: String?) {
        identifier.value = value
    }

    // A document that can't be read leaves the placement to show.
    fun setDocumentJson(value: String?) {
        document.value = value?.let { runCatching { json.decodeFromString(PaywallDocument.serializer(), it) }.getOrNull() }
    }

    // The screen fills {{a.b}} from a map of texts: nested JSON objects are handed on under their dotted names.
    fun setVariables(value: Map<String, Any?>?) {
        variables.value = value?.let { buildMap { it.forEach { (name, entry) -> putFlat(name, entry) } } }
    }

    fun setLocale(value: String?) {
        locale.value = value
    }

    fun setUserContext(value: ProductVisibilityContext?) {
        userContext.value = value
    }

    fun setOnPurchase(listener: (String) -> Unit) {
        onPurchase = listener
    }

    fun setOnDismiss(listener: () -> Unit) {
        onDismiss = listener
    }

    private fun MutableMap<String, String>.putFlat(name: String, value: Any?) {
        when (value) {
            null, JSONObject.NULL -> {}
            is JSONObject -> value.keys().forEach { putFlat("$name.$it", value.get(it)) }
            else -> put(name, value.toString())
        }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
