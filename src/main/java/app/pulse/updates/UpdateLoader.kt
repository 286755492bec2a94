/*
 * Asks a remote server for an update manifest, optionally checks its Ed25519 signature, and
 * downloads the bundle and assets into a store where each file is named by its SHA-256 hash.
 * fetchUpdate either reuses a cached manifest or calls checkForUpdate, then hands the manifest to
 * downloadUpdate. downloadUpdate records the update as DOWNLOADING, fetches each missing file
 * through a per-update staging directory, verifies its hash, links it to the update and finally
 * marks it READY; a failed download or hash check marks it FAILED, deletes the staging directory
 * and reports failure. All network and file work is blocking, and each callback runs on the
 * calling thread before the method returns. Paths built from manifest values go through fileWithin
 * so they cannot leave their base directory.
 */
package app.pulse.updates

import android.util.Base64
import app.pulse.updates.database.PulseDatabase
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AssetRecord
import unnamed.Logger
import unnamed.UpdateCheckResult
import unnamed.UpdateConfig
import unnamed.UpdateException
import unnamed.UpdateOutcome
import unnamed.UpdateRecord
import unnamed.UpdateStatus
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Date

/** Remote update loader */
internal object UpdateLoader {
    /**
     * Sends a GET with the protocol headers and reports through the callback. A 204 means no
     * update. A 200 is parsed and screened: a runtime mismatch or the already-installed id yields
     * updateAvailable=false, while a bad manifest or signature yields failure. Any other status is
     * a server error. Any exception thrown inside the block, such as a malformed URL or an IO
     * error, is wrapped as a "Network error" failure.
     */
    fun checkForUpdate(
        config: UpdateConfig,
        currentUpdateId: String?,
        callback: (Result<UpdateCheckResult>) -> Unit,
    ) {
        try {
            val url = URL(config.url)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")

            // Set Pulse protocol headers
            connection.setRequestProperty("Pulse-Protocol-Version", "2")
            connection.setRequestProperty("X-Pulse-Platform", "android")
            connection.setRequestProperty("X-Pulse-Runtime-Version", config.runtimeVersion)

            Logger.i("PulseRemoteLoader", "checkForUpdate: url=${config.url}")
            Logger.i("PulseRemoteLoader", "checkForUpdate: runtimeVersion=${config.runtimeVersion}")
            Logger.i("PulseRemoteLoader", "checkForUpdate: channel=${config.channel}")
            Logger.i("PulseRemoteLoader", "checkForUpdate: currentUpdateId=$currentUpdateId")

            // Channel and current-update headers are sent only when those values are non-null.
            config.channel?.let { connection.setRequestProperty("X-Pulse-Channel-Name", it) }
            currentUpdateId?.let { connection.setRequestProperty("X-Pulse-Current-Update-Id", it) }

            // Reading responseCode is what sends the request, so every header must be set above
            // this line.
            val responseCode = connection.responseCode
            Logger.i("PulseRemoteLoader", "checkForUpdate: responseCode=$responseCode")

            when (responseCode) {
                HttpURLConnection.HTTP_NO_CONTENT -> {
                    Logger.i("PulseRemoteLoader", "checkForUpdate: no update (204)")
                    callback(Result.success(UpdateCheckResult(updateAvailable = false)))
                }
                HttpURLConnection.HTTP_OK -> {
                    // The raw text is kept because verifySignature canonicalizes this exact
                    // response, not the parsed manifest.
                    val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                    Logger.i("PulseRemoteLoader", "checkForUpdate: parsing manifest...")
                    val manifest = UpdateManifest.parse(responseText)
                    if (manifest == null) {
                        Logger.e("PulseRemoteLoader", "checkForUpdate: failed to parse manifest")
                        callback(Result.failure(UpdateException("Invalid manifest")))
                        return
                    }

                    Logger.i(
                        "PulseRemoteLoader",
                        "checkForUpdate: manifest updateId=${manifest.updateId} runtimeVersion=${manifest.runtimeVersion}",
                    )

                    // A runtime mismatch is reported as success with no update rather than as an
                    // error, so callers simply install nothing.
                    if (manifest.runtimeVersion != config.runtimeVersion) {
                        Logger.e(
                            "PulseRemoteLoader",
                            "checkForUpdate: runtime mismatch - manifest=${manifest.runtimeVersion} config=${config.runtimeVersion}",
                        )
                        callback(Result.success(UpdateCheckResult(updateAvailable = false)))
                        return
                    }

                    // Verify signature (skip if no key configured)
                    if (config.signingPublicKey != null) {
                        Logger.i("PulseRemoteLoader", "checkForUpdate: verifying signature...")
                        // Runs only when a public key is configured; with no key, any parsed
                        // manifest passes this step.
                        if (!verifySignature(manifest, responseText, config)) {
                            Logger.e("PulseRemoteLoader", "checkForUpdate: signature verification failed")
                            callback(Result.failure(UpdateException("Signature verification failed")))
                            return
                        }
                        Logger.i("PulseRemoteLoader", "checkForUpdate: signature valid")
                    }

                    // Checked after the signature, so an unchanged id still goes through
                    // verification first.
                    if (manifest.updateId == currentUpdateId) {
                        Logger.i("PulseRemoteLoader", "checkForUpdate: same update already installed")
                        callback(Result.success(UpdateCheckResult(updateAvailable = false)))
                        return
                    }

                    Logger.i("PulseRemoteLoader", "checkForUpdate: update available! updateId=${manifest.updateId}")
                    callback(
                        Result.success(
                            UpdateCheckResult(updateAvailable = true, manifest = manifest),
                        ),
                    )
                }
                else -> {
                    // A failure while reading the error body still reports the server error
                    val errorText = try {
                        // errorStream may be null, which gives an empty body; a read failure also
                        // falls back to empty so the status code is still reported.
                        connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                    } catch (e: Exception) {
                        ""
                    }
                    Logger.e("PulseRemoteLoader", "checkForUpdate: server error $responseCode: $errorText")
                    callback(Result.failure(UpdateException("Server error: $responseCode")))
                }
            }
        } catch (e: Exception) {
            // Only the message survives; the original exception type is not passed to the caller.
            callback(Result.failure(UpdateException("Network error: ${e.message}")))
        }
    }

    /**
     * Produces an UpdateOutcome with isReady=true only after downloadUpdate succeeds. It gives
     * isReady=false when the check finds nothing to install, and a failure when the check or the
     * download fails. A cached manifest skips the network check entirely.
     */
    fun fetchUpdate(
        config: UpdateConfig,
        db: PulseDatabase?,
        directory: File,
        cachedManifest: UpdateManifest?,
        callback: (Result<UpdateOutcome>) -> Unit,
    ) {
        if (cachedManifest != null) {
            Logger.i("PulseRemoteLoader", "fetchUpdate: using cached manifest, skipping check")
            downloadUpdate(cachedManifest, config, db, directory) { result ->
                result.fold(
                    onSuccess = { callback(Result.success(UpdateOutcome(isReady = true, manifest = cachedManifest))) },
                    onFailure = { callback(Result.failure(it)) },
                )
            }
            return
        }

        // The installed update id lets checkForUpdate report an identical manifest as no update.
        val currentUpdateId = PulseController.getInstance().getCurrentUpdate()?.id
        checkForUpdate(config, currentUpdateId) { result ->
            result.fold(
                onSuccess = { check ->
                    val manifest = check.manifest
                    if (!check.updateAvailable || manifest == null) {
                        // Also covers updateAvailable=true with a null manifest, which is treated
                        // as nothing to install.
                        callback(Result.success(UpdateOutcome(isReady = false)))
                        return@fold
                    }
                    downloadUpdate(manifest, config, db, directory) { downloadResult ->
                        downloadResult.fold(
                            onSuccess = { callback(Result.success(UpdateOutcome(isReady = true, manifest = manifest))) },
                            onFailure = { callback(Result.failure(it)) },
                        )
                    }
                },
                onFailure = { callback(Result.failure(it)) },
            )
        }
    }

    /**
     * Steps run in order: database record, then bundle, then each asset, then READY status.
     * Database errors are only logged. Download or hash errors abort with FAILED status and remove
     * the staging directory.
     */
    private fun downloadUpdate(
        manifest: UpdateManifest,
        config: UpdateConfig,
        db: PulseDatabase?,
        directory: File,
        callback: (Result<Unit>) -> Unit,
    ) {
        val updateId = manifest.updateId
        // Lowercased because sha256Hex emits lowercase hex. For example, a manifest hash "AB12…"
        // must match a computed "ab12…", and it also names the stored file.
        val bundleHash = manifest.bundle.hash.lowercase()
        val tempDir = try {
            // One staging directory per update id. fileWithin rejects an id such as "../x" that
            // would resolve outside staging.
            fileWithin(File(directory, "staging"), updateId).apply { mkdirs() }
        } catch (e: Exception) {
            callback(Result.failure(e))
            return
        }

        // Rebuilds the manifest as JSON for the database record. If conversion fails, the record
        // gets a null manifest instead of stopping the download.
        val metadataObj = try {
            JSONObject().apply {
                put("updateId", manifest.updateId)
                put("runtimeVersion", manifest.runtimeVersion)
                put("createdAt", manifest.createdAtRaw)
                put("bundle", JSONObject().apply {
                    put("hash", manifest.bundle.hash)
                    put("url", manifest.bundle.url)
                    put("contentType", manifest.bundle.contentType)
                })
                put("assets", JSONArray(manifest.assets.map { asset ->
                    JSONObject().apply {
                        asset.key?.let { put("key", it) }
                        put("hash", asset.hash)
                        put("url", asset.url)
                        put("contentType", asset.contentType)
                        asset.name?.let { put("name", it) }
                        asset.type?.let { put("type", it) }
                        // Scale is stored as a double whatever numeric type the manifest held.
                        asset.scale?.let { put("scale", it.toDouble()) }
                        asset.mainBundleDir?.let { put("mainBundleDir", it) }
                        asset.mainBundleFilename?.let { put("mainBundleFilename", it) }
                    }
                }))
                manifest.metadata?.let { put("metadata", JSONObject(it as Map<*, *>)) }
            }
        } catch (e: Exception) {
            Logger.e("PulseRemoteLoader", "Failed to convert manifest to JSON: ${e.message}")
            null
        }

        // commitTime falls back to the current time when the manifest has no createdAt.
        val updateRecord = UpdateRecord(
            updateId = updateId,
            scopeKey = config.scopeKey,
            runtimeVersion = manifest.runtimeVersion,
            commitTime = manifest.createdAt ?: Date(),
            status = UpdateStatus.DOWNLOADING,
            manifest = metadataObj,
            bundleHash = bundleHash,
            lastAccessed = Date(),
        )

        try {
            // With a null db nothing is persisted, but files are still downloaded and verified.
            db?.insertUpdate(updateRecord)
        } catch (e: Exception) {
            Logger.e("PulseRemoteLoader", "Failed to add update: ${e.message}")
        }

        val bundleDest = try {
            // Files are named by hash, so an existing file is reused rather than downloaded again;
            // this dedups across updates.
            fileWithin(File(directory, "assets/sha256"), bundleHash)
        } catch (e: Exception) {
            db?.updateStatus(updateId, UpdateStatus.FAILED)
            tempDir.deleteRecursively()
            callback(Result.failure(e))
            return
        }
        if (!bundleDest.exists()) {
            try {
                downloadTo(manifest.bundle.url, bundleDest, tempDir)
                // The hash is checked after the file has reached its final path, and a mismatch
                // deletes it there.
                val verifiedHash = sha256Hex(bundleDest)
                if (verifiedHash != bundleHash) {
                    bundleDest.delete()
                    db?.updateStatus(updateId, UpdateStatus.FAILED)
                    tempDir.deleteRecursively()
                    callback(Result.failure(UpdateException("Bundle hash mismatch")))
                    return
                }
            } catch (e: Exception) {
                db?.updateStatus(updateId, UpdateStatus.FAILED)
                tempDir.deleteRecursively()
                callback(Result.failure(e))
                return
            }
        }

        try {
            // The bundle is linked with true as the final argument, while manifest assets below
            // pass false.
            val bundleAsset = AssetRecord(
                key = "bundle",
                hash = bundleHash,
                type = "application/javascript",
            )
            // insertAsset runs only when db is non-null, and the let receives its returned asset
            // id.
            db?.insertAsset(bundleAsset)?.let { assetId ->
                db.linkAssetToUpdate(assetId, updateId, "bundle", bundleHash, true)
            }
        } catch (e: Exception) {
            Logger.e("PulseRemoteLoader", "Failed to store bundle asset: ${e.message}")
        }

        // Get embedded hashes for dedup
        val embeddedHashes = PulseController.getInstance().getEmbeddedAssetHashes()

        Logger.i("PulseRemoteLoader", "downloadUpdate: embeddedHashes count=${embeddedHashes.size}")
        if (embeddedHashes.isNotEmpty()) {
            // Logs at most three hashes, each cut to its first 16 characters.
            val sample = embeddedHashes.take(3).map { it.take(16) }
            Logger.i("PulseRemoteLoader", "downloadUpdate: first few embedded hashes: $sample")
        }

        for (asset in manifest.assets) {
            // Lowercase asset hash for consistent lookups and dedup
            val assetHash = asset.hash.lowercase()
            val dest = try {
                // An asset whose hash makes an invalid path is skipped: it is neither downloaded
                // nor linked, and the update still continues.
                fileWithin(File(directory, "assets/sha256"), assetHash)
            } catch (e: Exception) {
                Logger.e("PulseRemoteLoader", "Invalid asset hash for ${asset.key}: ${e.message}")
                continue
            }
            if (!dest.exists()) {
                // A hash found among the embedded assets is not downloaded, but its record is
                // still inserted and linked below.
                if (assetHash in embeddedHashes) {
                    Logger.i("PulseRemoteLoader", "Asset ${assetHash.take(16)}... exists in embedded, skipping download")
                } else {
                    try {
                        downloadTo(asset.url, dest, tempDir)
                        val verified = sha256Hex(dest)
                        // One bad asset fails the whole update. Files already stored for earlier
                        // assets and the bundle stay in the hash store.
                        if (verified != assetHash) {
                            dest.delete()
                            Logger.e("PulseRemoteLoader", "Asset hash mismatch for ${asset.key}")
                            db?.updateStatus(updateId, UpdateStatus.FAILED)
                            tempDir.deleteRecursively()
                            callback(Result.failure(UpdateException("Asset hash mismatch")))
                            return
                        }
                    } catch (e: Exception) {
                        Logger.e("PulseRemoteLoader", "Failed to download asset: ${e.message}")
                        db?.updateStatus(updateId, UpdateStatus.FAILED)
                        tempDir.deleteRecursively()
                        callback(Result.failure(e))
                        return
                    }
                }
            }

            // Every asset is recorded and linked, whether it was just downloaded, already stored
            // or embedded.
            try {
                val assetRecord =
                    AssetRecord(
                        key = asset.key,
                        hash = assetHash,
                        url = asset.url,
                        type = asset.contentType,
                        expectedHash = assetHash,
                        mainBundleDir = asset.mainBundleDir,
                        mainBundleFilename = asset.mainBundleFilename,
                    )
                db?.insertAsset(assetRecord)?.let { assetId ->
                    db.linkAssetToUpdate(assetId, updateId, asset.key, assetHash, false)
                }
            } catch (e: Exception) {
                Logger.e("PulseRemoteLoader", "Failed to link asset to update: ${e.message}")
            }
        }

        // Reached only when the bundle and every asset that was not skipped have been stored or
        // verified.
        db?.updateStatus(updateId, UpdateStatus.READY)

        tempDir.deleteRecursively()
        Logger.i("PulseRemoteLoader", "Update $updateId downloaded and ready")
        callback(Result.success(Unit))
    }

    /**
     * Compares canonical paths and requires the target to lie strictly below base. Adding the
     * separator rejects siblings: with base "/d/a", the name "../ab" resolves to "/d/ab", which
     * starts with "/d/a" but not with "/d/a/".
     */
    private fun fileWithin(base: File, name: String): File {
        val file = File(base, name)
        val basePath = base.canonicalPath
        if (!file.canonicalPath.startsWith(basePath + File.separator)) {
            throw UpdateException("Invalid path: $name")
        }
        return file
    }

    /**
     * Downloads into a temporary file in the staging directory and then renames it to dest, so a
     * partial download is never written to dest itself.
     */
    private fun downloadTo(
        urlStr: String,
        dest: File,
        tempDir: File,
    ) {
        // Creates the hash-store directory on first use.
        dest.parentFile?.mkdirs()
        // The temporary name comes from the current time in milliseconds.
        val temp = File(tempDir, "temp_${System.currentTimeMillis()}")
        URL(urlStr).openStream().use { input ->
            temp.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        temp.renameTo(dest)
    }

    /**
     * Reads the file in 8 KB chunks, so large bundles never sit wholly in memory. Returns 64
     * lowercase hex characters, the form that downloadUpdate compares against.
     */
    internal fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // "%02x" on a signed byte prints it as unsigned: byte -1 becomes "ff" and byte 5 becomes
        // "05".
        return digest
            .digest()
            .joinToString(
                "",
            ) {
                "%02x".format(it)
            }
    }

    /**
     * Verify the manifest's Ed25519 signature against the canonical form
     * of the response JSON.
     */
    private fun verifySignature(
        manifest: UpdateManifest,
        json: String,
        config: UpdateConfig,
    ): Boolean {
        // Returns false when there is no signature, when the algorithm is not ed25519 (in any
        // letter case), or when a configured key id differs from the signature's key id.
        val signature = manifest.signature ?: return false
        if (signature.algorithm.lowercase() != "ed25519") return false
        if (config.signingKeyId != null && signature.keyId != config.signingKeyId) return false

        val publicKeyB64 = config.signingPublicKey ?: return false
        // These decodes run before the try block, so malformed Base64 throws to checkForUpdate's
        // catch instead of returning false.
        val publicKeyBytes = Base64.decode(publicKeyB64, Base64.DEFAULT)
        val signatureBytes = Base64.decode(signature.signature, Base64.DEFAULT)

        return try {
            // Canonical form: signature removed, keys sorted
            val canonical = canonicalManifest(json)

            Logger.i("PulseRemoteLoader", "verifySignature: canonical length=${canonical.length}")
            Logger.i("PulseRemoteLoader", "verifySignature: canonical start=${canonical.take(200)}...")

            // Hash the canonical JSON
            val hashBytes = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
            // This SHA-256 hex is only logged. The engine below verifies the canonical bytes
            // themselves.
            val hashHex = hashBytes.joinToString("") { "%02x".format(it) }
            Logger.i("PulseRemoteLoader", "verifySignature: canonical hash=${hashHex.take(16)}...")
            Logger.i("PulseRemoteLoader", "verifySignature: signature=${signature.signature.take(20)}...")

            val algorithm = EdDSANamedCurveTable.getByName("Ed25519")
            val keySpec = EdDSAPublicKeySpec(publicKeyBytes, algorithm)
            val publicKey = EdDSAPublicKey(keySpec)

            // The engine uses the curve's own digest algorithm, which is SHA-512 for Ed25519.
            val sig = EdDSAEngine(MessageDigest.getInstance(algorithm.hashAlgorithm))
            sig.initVerify(publicKey)
            sig.update(canonical.toByteArray(Charsets.UTF_8))
            val result = sig.verify(signatureBytes)
            Logger.i("PulseRemoteLoader", "verifySignature: result=$result")
            result
        } catch (e: Exception) {
            Logger.w("PulseRemoteLoader", "Signature verification error: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    /**
     * Escape a string for JSON output: handles \", \\, \n, \r, \t,
     * and control characters as \uXXXX. Non-ASCII is left as-is.
     */
    private fun escapeJsonString(s: String): String {
        // Walks UTF-16 chars one by one, so surrogate pairs are copied through unchanged.
        val sb = StringBuilder()
        for (c in s) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c < ' ' -> sb.append(String.format("\\u%04x", c.code))
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * Canonicalize a manifest JSON string before hashing. The "signature"
     * field is removed, since it is not part of the signed payload.
     * Returns the input unchanged if it cannot be parsed.
     */
    private fun canonicalManifest(json: String): String {
        // If parsing fails, the raw text is verified as is, so an unparseable body can only pass
        // when it was signed byte for byte.
        return try {
            val obj = JSONObject(json)
            // Only the top-level "signature" key is removed; nested keys with that name stay in
            // the signed payload.
            obj.remove("signature")
            // Canonical form: sorted keys, nulls kept
            toJsonValue(obj)
        } catch (e: Exception) {
            json
        }
    }

    /** Convert Any value to a JSON string representation with sorted keys */
    private fun toJsonValue(value: Any?): String {
        // Keys are sorted in string order at every level, while array order is kept. For example
        // {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}. An explicit JSON null comes
        // from opt as JSONObject.NULL and is kept, while a null from opt drops the entry. Numbers
        // use the toString of whatever numeric type the parser stored. Any unhandled type is
        // written as null.
        return when (value) {
            null, JSONObject.NULL -> "null"
            is JSONObject -> {
                val keys = value.keys().asSequence().toList().sorted()
                val entries = keys.mapNotNull { key ->
                    val v = value.opt(key) ?: return@mapNotNull null
                    "\"${escapeJsonString(key)}\":${toJsonValue(v)}"
                }
                "{${entries.joinToString(",")}}"
            }
            is JSONArray -> {
                // Elements keep their index order, and each is converted recursively, so objects
                // inside arrays also get sorted keys.
                val items = (0 until value.length()).map { i ->
                    toJsonValue(value.get(i))
                }
                "[${items.joinToString(",")}]"
            }
            is Boolean -> if (value) "true" else "false"
            is Number -> value.toString()
            is String -> "\"${escapeJsonString(value)}\""
            else -> "null"
        }
    }
}
