package unnamed

import java.util.Date
import org.json.JSONObject

/**
 * A row of the assets table, with its update_assets link when read for an update. Files are stored by
 * [hash] (its [name]); [key] is the asset's key in the manifest ([alias], [altHash]).
 */
class AssetRecord(
    val id: Long?,
    val key: String?,
    val hash: String,
    val url: String?,
    val type: String?,
    val metadata: JSONObject?,
    val downloadTime: Date?,
    val relativePath: String?,
    val expectedHash: String?,
    val extraRequestHeaders: Map<String, String>?,
    @get:JvmName("isMarkedForDeletion") val markedForDeletion: Boolean,
    val mainBundleDir: String?,
    val mainBundleFilename: String?,
    val isLaunchAsset: Boolean,
) {
    /** A downloaded asset as the loader records it. */
    constructor(
        key: String?,
        assetHash: String,
        contentType: String?,
        url: String? = null,
        fileHash: String? = null,
        logicalPath: String? = null,
        fileName: String? = null,
    ) : this(null, key, assetHash, url, contentType, null, null, null, fileHash, null, false, logicalPath, fileName, false)

    val name: String get() = hash
    val alias: String? get() = key
    val altHash: String? get() = key
    /** The launch bundle: the host loads it as the bundle file, not through the asset map. */
    val isRemote: Boolean get() = isLaunchAsset
}
