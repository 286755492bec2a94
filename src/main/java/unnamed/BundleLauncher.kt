/*
 * Picks an update for the runtime version from the database and works out what the host needs to
 * launch it: a bundle file and a map from asset hash or key to a URI. startLaunch asks the
 * selection policy for a record, and dispatchUpdate then branches on its status. Only updates that
 * are neither embedded nor development reach ensureAssetsExist. That step seeds the map from APK
 * assets listed in the embedded manifest and adds files already in the sha256 cache. For each
 * remaining asset it starts a thread that copies it from the APK or downloads it, and a final
 * thread waits on a latch before calling back, so on that path the callback runs on a background
 * thread.
 */
package unnamed

import android.content.Context
import app.pulse.updates.database.PulseDatabase
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Launches updates from the local database.
 *
 * Handles asset resolution from embedded assets, cached files, and downloads.
 */
internal class BundleLauncher(
  private val context: Context,
  private val database: PulseDatabase,
  private val directory: File,
  private val selectionPolicy: SelectionPolicy,
  private val runtimeVersion: String,
) {

  /**
   * Currently loaded update record.
   */
  var currentUpdate: UpdateRecord? = null
      private set

  /**
   * Resolved launch bundle file.
   */
  var bundleFile: File? = null
      private set

  /**
   * Resolved URIs for the assets of the current update.
   */
  var assetMap: Map<String, String> = emptyMap()
      private set

  /**
   * Manifest embedded into the APK assets, loaded on first use.
   */
  private var embeddedManifest: EmbeddedManifest? = null

  /**
   * Whether the current update is launchable.
   */
  val isUpdateReady: Boolean
    get() = currentUpdate?.isLaunchable == true

  /**
   * Whether the host loads its embedded bundle: no bundle file was resolved.
   */
  fun isUsingEmbedded(): Boolean = bundleFile == null

  /**
   * Start the launch flow for the current runtime.
   */
  fun startLaunch(callback: (Boolean, Exception?) -> Unit) {
    // Any exception from the database or the policy goes to the callback with false; it is not
    // thrown.
    try {
      val updates = database.getUpdatesForRuntime(runtimeVersion)
      val update = selectionPolicy.select(updates)
      if (update == null) {
        callback(false, LaunchException("No launchable update found"))
        return
      }
      // currentUpdate is set before assets are resolved, so isUpdateReady reflects the selected
      // record even if resolution later fails.
      currentUpdate = update
      dispatchUpdate(update, callback)
    } catch (error: Exception) {
      callback(false, error)
    }
  }

  private fun dispatchUpdate(update: UpdateRecord, callback: (Boolean, Exception?) -> Unit) {
    // Record that this update was accessed
    try {
      // A failure to record access is only logged, and the launch goes on.
      database.markAccessed(update.updateId)
    } catch (e: Exception) {
      Logger.warn("PulseAppLauncher", "Failed to mark update accessed: ${e.message}")
    }

    if (update.status == UpdateStatus.EMBEDDED) {
      launchEmbedded(update, callback)
      return
    }

    // Development updates report success without touching bundleFile or assetMap, which keep their
    // earlier values.
    if (update.status == UpdateStatus.DEVELOPMENT) {
      callback(true, null)
      return
    }

    ensureAssetsExist(update, callback)
  }

  private fun launchEmbedded(update: UpdateRecord, callback: (Boolean, Exception?) -> Unit) {
    // Embedded updates don't use the file cache
    bundleFile = null
    assetMap = emptyMap()
    callback(true, null)
  }

  private fun ensureAssetsExist(update: UpdateRecord, callback: (Boolean, Exception?) -> Unit) {
    try {
      val assets = database.getAssetsForUpdate(update.updateId)
      Logger.info("PulseAppLauncher", "ensureAllAssetsExist for updateId=${update.updateId.take(16)}... found ${assets.size} assets")
      // The seed entries come from the APK and are keyed by the manifest hash and key, with no
      // change of case; entries added from the cache are keyed by the lowercased hash.
      val map = embeddedAssetMap().toMutableMap()
      Logger.info("PulseAppLauncher", "Embedded assets map has ${map.size} entries")

      // Fast path: if no assets are recorded, only the launch bundle is checked.
      if (assets.isEmpty()) {
        // With no asset rows, success depends only on the bundle file for bundleHash existing in
        // the cache, and assetMap is left as it was.
        update.bundleHash?.let { bundleFile = bundleFileForHash(it) }
        val bundleExists = bundleFile?.exists() == true
        callback(bundleExists, if (!bundleExists) LaunchException("Bundle not found") else null)
        return
      }

      // The launch asset always stays in the list so that prepareAsset checks its file against the
      // hash; for example, one launch asset, one embedded asset and one cached asset leave one
      // entry.
      val missingAssets = assets.filter { asset ->
        if (asset.isLaunchAsset) {
          return@filter true  // launch bundle always needs verification
        }
        val key = asset.hash.lowercase()
        if (map.containsKey(key)) {
          return@filter false  // already in embedded assets
        }
        val cachedFile = cachedAssetFile(asset.hash)
        if (cachedFile.exists()) {
          val uri = cachedFile.toURI().toString()
          map[key] = uri
          // Storing the URI under both the hash and the asset key lets the host look it up either
          // way.
          asset.key?.let { map[it] = uri }
          return@filter false  // already cached on disk
        }
        true  // needs to be copied or downloaded
      }

      Logger.info("PulseAppLauncher", "${assets.size - missingAssets.size} assets from embedded, ${missingAssets.size} to verify/download")

      if (missingAssets.isEmpty()) {
        // All assets are embedded or already cached on disk
        val bundleHash = update.bundleHash
        if (bundleHash != null) {
          bundleFile = bundleFileForHash(bundleHash)
          if (!bundleFile!!.exists()) {
            callback(false, LaunchException("Bundle not found"))
            return
          }
        }
        assetMap = map
        callback(bundleFile != null, null)
        return
      }

      // The latch counts down once per asset in the finally block, so the waiting thread resumes
      // even when an asset throws.
      val total = missingAssets.size
      val completed = AtomicInteger(0)
      val error = AtomicReference<Exception?>(null)
      val bundleReady = AtomicBoolean(false)
      val latch = CountDownLatch(total)

      missingAssets.forEach { asset ->
        val targetFile = cachedAssetFile(asset.hash)
        // Every missing asset gets its own thread and they all run at once, so writes to the
        // shared map are synchronized on it.
        Thread {
          try {
            if (prepareAsset(asset, targetFile)) {
              if (asset.isLaunchAsset) {
                bundleFile = targetFile
                bundleReady.set(true)
              } else {
                val uri = targetFile.toURI().toString()
                synchronized(map) {
                  map[asset.hash.lowercase()] = uri
                  asset.key?.let { map[it] = uri }
                }
              }
            }
          } catch (downloadError: Exception) {
            // Errors on other assets are dropped, which only leaves that asset out of the map;
            // success depends on the launch asset alone.
            if (asset.isLaunchAsset) {
              error.set(downloadError)
            }
          } finally {
            completed.incrementAndGet()
            latch.countDown()
          }
        }.start()
      }

      // For example, with two missing assets, a thrown error on the launch download gives
      // callback(false, that error). If prepareAsset returns false without throwing, the error
      // stays null and "Launch asset missing" is reported.
      Thread {
        latch.await()
        assetMap = map
        val success = bundleReady.get()
        callback(success, if (!success) error.get() ?: LaunchException("Launch asset missing") else null)
      }.start()
    } catch (e: Exception) {
      callback(false, e)
    }
  }

  /**
   * The steps run from cheapest to most costly: a cached file that passes the hash check, then a
   * copy from the APK, then a download. The result is true only if one of them produced the file.
   */
  private fun prepareAsset(asset: AssetRecord, targetFile: File): Boolean {
    // Fast path: file already exists in cache and matches its hash
    if (targetFile.exists() && sha256Hex(targetFile) == asset.hash) return true

    // Try to copy from the embedded APK assets
    if (copyFromBundle(asset, targetFile)) return true

    // Fall back to download
    return downloadAsset(asset, targetFile)
  }

  /**
   * The manifest is read once and kept in embeddedManifest. The first entry matching by key or by
   * hash (ignoring case) wins, and the copied bytes are not checked against a hash here.
   */
  private fun copyFromBundle(asset: AssetRecord, targetFile: File): Boolean {
    // Load manifest if needed
    if (embeddedManifest == null) {
      embeddedManifest = readEmbeddedManifest()
    }
    val manifest = embeddedManifest ?: return false

    // Find matching entry in manifest
    val entry = manifest.assets.firstOrNull { entry ->
      val hash = entry.hash
      val key = entry.key
      (asset.key != null && asset.key == key) || hash.equals(asset.hash, ignoreCase = true)
    } ?: return false

    val fileName = entry.fileName ?: return false
    try {
      val directory = entry.directory
      // For example, directory "fonts" and fileName "a.ttf" give "fonts/a.ttf", while a null or
      // empty directory gives just "a.ttf".
      val assetPath = if (!directory.isNullOrEmpty()) "$directory/$fileName" else fileName

      context.assets.open(assetPath).use { input ->
        targetFile.parentFile?.mkdirs()
        targetFile.outputStream().use { output ->
          input.copyTo(output)
        }
      }
      return true
    } catch (e: Exception) {
      Logger.warn("PulseAppLauncher", "Failed to copy asset from bundle: ${e.message}")
      return false
    }
  }

  private fun readEmbeddedManifest(): EmbeddedManifest? {
    // The namespaced path is tried first. A missing file or a parse error moves on to the next
    // candidate, and the first one that parses wins.
    val candidates = listOf("pulse/embedded-manifest.json", "embedded-manifest.json")
    for (candidate in candidates) {
      try {
        val fileContent = context.assets.open(candidate).bufferedReader().use { it.readText() }
        return EmbeddedManifest.parse(fileContent)
      } catch (e: Exception) {
        // Try next candidate
      }
    }
    Logger.warn("PulseAppLauncher", "No embedded manifest found")
    return null
  }

  /**
   * The URL stream is written straight into the cache file and then checked with SHA-256. On a
   * mismatch or any exception the file is deleted, so no partial file is left for a later run.
   */
  private fun downloadAsset(asset: AssetRecord, targetFile: File): Boolean {
    val url = asset.url ?: return false
    try {
      targetFile.parentFile?.mkdirs()
      URL(url).openStream().use { input ->
        targetFile.outputStream().use { output ->
          input.copyTo(output)
        }
      }

      val expectedHash = asset.hash
      if (expectedHash != null) {
        val actualHash = sha256Hex(targetFile)
        if (actualHash != expectedHash) {
          targetFile.delete()
          Logger.error("PulseAppLauncher", "Asset hash mismatch: expected $expectedHash, got $actualHash")
          return false
        }
      }
      return true
    } catch (e: Exception) {
      Logger.error("PulseAppLauncher", "Failed to download asset: ${e.message}")
      targetFile.delete()
      return false
    }
  }

  /**
   * The file is read in 8192-byte chunks so a large bundle is never held in memory whole. Each
   * byte becomes two lowercase hex digits, 64 characters in all.
   */
  private fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(8192)
      var read: Int
      while (true) {
        read = input.read(buffer)
        if (read == -1) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
  }

  private fun bundleFileForHash(hash: String): File {
    return fileInAssetCache(hash.lowercase())
  }

  private fun cachedAssetFile(hash: String): File {
    return fileInAssetCache(hash.lowercase())
  }

  /**
   * Both paths are made canonical, and the resolved file must sit below the base plus a separator.
   * A name such as "../x" resolves to assets/x, outside sha256/, and throws; callers turn this
   * into a failed callback.
   */
  private fun fileInAssetCache(name: String): File {
    val file = File(directory, "assets/sha256/$name")
    val base = File(directory, "assets/sha256").canonicalFile
    val resolved = file.canonicalFile
    if (!resolved.path.startsWith(base.path + File.separator)) {
      throw LaunchException("Asset path outside of cache directory: $name")
    }
    return file
  }

  private fun embeddedAssetMap(): Map<String, String> {
    val manifest = embeddedManifest ?: readEmbeddedManifest() ?: return emptyMap()
    val map = mutableMapOf<String, String>()

    for (entry in manifest.assets) {
      if (entry.isLaunch) continue
      val fileName = entry.fileName ?: continue
      val directory = entry.directory
      val assetPath = if (!directory.isNullOrEmpty()) "$directory/$fileName" else fileName

      try {
        context.assets.open(assetPath).close()
        val uri = "asset://$assetPath"
        map[entry.hash] = uri
        entry.key?.let { key -> map[key] = uri }
      } catch (e: Exception) {
        // Asset can't be opened from the APK
      }
    }

    return map
  }
}
