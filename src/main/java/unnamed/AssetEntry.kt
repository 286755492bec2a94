package unnamed

import org.json.JSONObject

/**
 * An asset of the embedded manifest: its content [hash], its manifest [key], and where it lies in the APK assets:
 * [directory]/[fileName]. The launch bundle ([isLaunch]) is loaded by the host itself, so it is left out of the
 * asset maps.
 */
internal class AssetEntry(
    val key: String?,
    val hash: String,
    val contentType: String?,
    val url: String?,
    val fileExtension: String?,
    val isLaunch: Boolean = false,
    val fileName: String? = null,
    val directory: String? = null,
) {
    companion object {
        /** Fields as in an update manifest's assets; null without a hash. */
        fun parseAsset(json: JSONObject): AssetEntry? = parseLaunch(json, isLaunch = false)

        fun parseLaunch(json: JSONObject, isLaunch: Boolean): AssetEntry? {
            val hash = json.optString("hash")
            if (hash.isEmpty()) return null
            return AssetEntry(
                key = json.optString("key", null),
                hash = hash,
                contentType = json.optString("contentType", null),
                url = json.optString("url", null),
                fileExtension = json.optString("fileExtension", null),
                isLaunch = isLaunch,
                fileName = json.optString("mainBundleFilename", null),
                directory = json.optString("mainBundleDir", null),
            )
        }
    }
}
