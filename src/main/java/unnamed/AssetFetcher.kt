/*
 * Downloads an update's missing assets into a store keyed by hash: each is streamed to a staging
 * file, hashed, and moved to assets/sha256/<hash> only on a match. Errors are logged per asset, so
 * one bad asset does not stop the rest.
 */
package unnamed

import app.pulse.updates.PulseController
import app.pulse.updates.database.PulseDatabase
import java.io.File
import java.net.URL
import java.security.MessageDigest

/**
 * Deferred asset download: after a successful launch, fetches the launched update's assets that are neither
 * in the cache nor embedded, each checked against its SHA-256.
 */
internal object AssetFetcher {
    fun fetchAssets(db: PulseDatabase, dir: File, policy: SelectionPolicy, updateId: String) {
        val embedded = PulseController.getInstance().getEmbeddedAssetHashes()
        for (asset in db.getAssetsForUpdate(updateId)) {
            val hash = asset.hash.lowercase()
            val file = File(dir, "assets/sha256/$hash")
            val url = asset.url
            // Skips the launch bundle, assets without a URL, files already stored, and hashes the
            // embedded manifest already holds.
            if (asset.isLaunchAsset || url == null || file.exists() || hash in embedded) continue
            val temp = File(dir, "staging/asset_$hash")
            try {
                temp.parentFile?.mkdirs()
                URL(url).openStream().use { input -> temp.outputStream().use { input.copyTo(it) } }
                val digest = MessageDigest.getInstance("SHA-256").digest(temp.readBytes())
                // The digest is rendered as lowercase hex so it compares with the lowercased
                // manifest hash.
                if (digest.joinToString("") { "%02x".format(it) } == hash) temp.renameTo(file)
                else Logger.warn("AssetFetcher", "Asset hash mismatch for ${asset.key}")
            } catch (e: Exception) {
                Logger.warn("AssetFetcher", "Failed to download asset ${asset.key}: ${e.message}")
            } finally {
                // After a successful rename the staging file is already gone, so this clears only
                // failed or mismatched downloads.
                temp.delete()
            }
        }
    }
}
