/*
 * Turns a manifest JSON string into an EmbeddedManifest with the update id, runtime version,
 * commit time in epoch milliseconds and asset list. Fields come from a nested "manifest" object
 * when there is one, or from the root otherwise. Listed assets are collected first, then one
 * launch asset is appended. Any exception, such as a missing updateId or runtimeVersion, is logged
 * and yields null.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

internal data class EmbeddedManifest(
    val updateId: String,
    val runtimeVersion: String,
    val commitTime: Long,
    val assets: List<AssetEntry>
) {
    companion object {
        fun parse(json: String): EmbeddedManifest? = try {
            val root = JSONObject(json)
            // Support both {manifest: { updateId: ... }} and flat
            val mf = root.optJSONObject("manifest") ?: root

            val updateId = mf.getString("updateId")
            val runtimeVersion = mf.getString("runtimeVersion")

            // A numeric commitTime wins, then createdAt parsed as UTC with milliseconds, and
            // otherwise the current clock time.
            val commitTime = when {
                mf.has("commitTime") -> mf.optLong("commitTime", System.currentTimeMillis())
                mf.has("createdAt") -> {
                    try {
                        // The trailing 'Z' marks a UTC timestamp
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                            .apply { timeZone = TimeZone.getTimeZone("UTC") }
                            .parse(mf.getString("createdAt"))?.time ?: System.currentTimeMillis()
                    } catch (_: Exception) { System.currentTimeMillis() }
                }
                else -> System.currentTimeMillis()
            }

            val assets = mutableListOf<AssetEntry>()
            mf.optJSONArray("assets")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries for which parseAsset returns null are dropped without a log.
                    AssetEntry.parseAsset(arr.getJSONObject(i))?.let { assets.add(it) }
                }
            }

            // launchAsset
            var launchIncluded = false
            mf.optJSONObject("launchAsset")?.let {
                AssetEntry.parseLaunch(it, isLaunch = true)?.let { asset ->
                    assets.add(asset)
                    // Set only when parseLaunch returns non-null, so an unparsable launchAsset
                    // still lets the bundle fallback run.
                    launchIncluded = true
                }
            }
            // Without a usable launchAsset, fall back to the embedded bundle
            if (!launchIncluded) {
                mf.optJSONObject("bundle")?.let { bundleObj ->
                    val hash = bundleObj.optString("hash", "")
                    // A bundle with no hash or an empty hash adds no launch asset, so the list may
                    // end with none.
                    if (hash.isNotEmpty()) {
                        assets.add(AssetEntry(
                            key = "bundle",
                            hash = hash,
                            contentType = bundleObj.optString("contentType", null),
                            url = null,
                            fileExtension = null,
                            isLaunch = true
                        ))
                    }
                }
            }

            EmbeddedManifest(updateId, runtimeVersion, commitTime, assets)
        } catch (e: Exception) {
            Logger.error("EmbeddedManifest", "Failed to parse: ${e.message}")
            null
        }
    }
}
