package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import io.beltefen.purchases.PaywallCacheEntry
import io.beltefen.purchases.PaywallResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The paywall client: fetches paywalls by placement from the backend, keeps the last copy of each in the app's
 * storage, and posts tracking events. Configured from the manifest meta-data (BelteFenBaseURL,
 * BelteFenProjectKey); until then `shared` throws.
 */
class BelteFenClient private constructor(context: Context, private val baseUrl: String, private val projectKey: String) {
    private val cache: SharedPreferences = context.getSharedPreferences("beltefen_paywalls", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The last fetched copy for this project key and placement, or null if none was ever fetched. */
    fun cachedPaywall(placement: String): PaywallResponse? {
        val raw = cache.getString("$projectKey/$placement", null) ?: return null
        return json.decodeFromString(PaywallCacheEntry.serializer(), raw).response
    }

    /** Null when the backend has no paywall for the placement (404); other failures throw. */
    suspend fun fetchPaywall(placement: String): PaywallResponse? = withContext(Dispatchers.IO) {
        val connection = open("GET", "/paywalls/" + Uri.encode(placement))
        try {
            when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_NOT_FOUND -> null
                HttpURLConnection.HTTP_OK -> {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val response = json.decodeFromString(PaywallResponse.serializer(), body)
                    val entry = PaywallCacheEntry(projectKey, placement, System.currentTimeMillis(), response)
                    cache.edit().putString("$projectKey/$placement", json.encodeToString(PaywallCacheEntry.serializer(), entry)).apply()
                    response
                }
                else -> throw IOException("Paywall $placement: HTTP $code")
            }
        } finally {
            connection.disconnect()
        }
    }

    fun trackPaywallShown(placement: String) {
        scope.launch { track("paywall_shown", placement) }
    }

    suspend fun trackPurchaseStarted(placement: String) = withContext(Dispatchers.IO) { track("purchase_started", placement) }

    fun trackDismissed(placement: String) {
        scope.launch { track("dismissed", placement) }
    }

    fun trackCustomEvent(placement: String, name: String) {
        scope.launch { track("custom", placement, name) }
    }

    // Tracking is fire and forget: a failed post is logged and dropped.
    private fun track(kind: String, placement: String, name: String? = null) {
        val event = buildJsonObject {
            put("kind", kind)
            put("placement", placement)
            if (name != null) put("name", name)
        }
        try {
            val connection = open("POST", "/events")
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(event.toString().toByteArray()) }
            val code = connection.responseCode
            connection.disconnect()
            if (code / 100 != 2) throw IOException("HTTP $code")
        } catch (e: IOException) {
            Log.w("BelteFenClient", "Event $kind for $placement not sent: ${e.message}")
        }
    }

    private fun open(method: String, path: String): HttpURLConnection =
        (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $projectKey")
        }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        @Volatile
        private var configured: BelteFenClient? = null

        val shared: BelteFenClient
            get() = configured ?: throw IllegalStateException("BelteFenClient is not configured")

        /** Reads the backend's base URL and the project key from the manifest; without a URL it stays unconfigured. */
        fun configure(context: Context) {
            val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            val url = metaData?.getString("BelteFenBaseURL")
            if (url.isNullOrEmpty()) return
            configured = BelteFenClient(context.applicationContext, url.trimEnd('/'), metaData.getString("BelteFenProjectKey").orEmpty())
        }
    }
}
