package unnamed

import java.util.Date
import org.json.JSONObject

/**
 * A row of the assets table, with its update_assets link when read for an update. Files are stored by
 * [hash]; [key] is the asset's key in the manifest. The launch bundle ([isLaunchAsset]) is loaded by the host as
 * the bundle file, not through the asset map.
 */
class AssetRecord(
    val id: Long? = null,
    val key: String?,
    val hash: String,
    val url: String? = null,
    val type: String?,
    val metadata: JSONObject? = null,
    val downloadTime: Date? = null,
    val relativePath: String? = null,
    val expectedHash: String? = null,
    val extraRequestHeaders: Map<String, String>? = null,
    @get:JvmName("isMarkedForDeletion") val markedForDeletion: Boolean = false,
    val mainBundleDir: String? = null,
    val mainBundleFilename: String? = null,
    val isLaunchAsset: Boolean = false,
)
