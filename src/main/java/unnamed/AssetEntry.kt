package unnamed

import org.json.JSONObject

/**
 * An asset of the embedded manifest: its content [hash] (also its [key]), the manifest key [altHash] (also its
 * [alias]), and where it lies in the APK assets: [dir]/[path]. The launch bundle is loaded by the host itself,
 * so it is left out of the asset maps ([isRemote], [isSkipped]).
 */
internal class AssetEntry(
    key: String?,
    val hash: String,
    val contentType: String?,
    val url: String?,
    val fileExtension: String?,
    val isLaunch: Boolean = false,
    val path: String? = null,
    val dir: String? = null,
) {
    val altHash: String? = key
    val key: String get() = hash
    val alias: String? get() = altHash
    val fileName: String? get() = path
    val directory: String? get() = dir
    val isRemote: Boolean get() = isLaunch
    val isSkipped: Boolean get() = isRemote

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
                path = json.optString("mainBundleFilename", null),
                dir = json.optString("mainBundleDir", null),
            )
        }
    }
}
