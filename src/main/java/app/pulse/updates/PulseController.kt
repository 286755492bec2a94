/*
 * Keeps a single process-wide controller that picks which bundle file and asset map the app
 * launches with, either the embedded build or a downloaded update recorded in PulseDatabase, and
 * runs update checks and downloads. Callers give it a context with configure or attachContext,
 * then call initialize or start. Both load the embedded manifest, fall back to AndroidManifest
 * meta-data for config, seed an embedded record and synchronously pick the best stored update.
 * start also creates an Updater wired to the bridge delegate and relaunches through
 * BundleLauncher. The chosen bundle, asset map, manifest JSON and current update live in mutable
 * fields that the getters expose, while checks, fetches, extraction and downloads run in order on
 * one single-thread executor.
 */
package app.pulse.updates

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.util.Date
import java.util.concurrent.Executors
import app.pulse.updates.database.PulseDatabase
import unnamed.AssetFetcher
import unnamed.BundleLauncher
import unnamed.EmbeddedAssets
import unnamed.EmbeddedManifest
import unnamed.UpdateCheckResult
import unnamed.UpdateConfig
import unnamed.UpdateDelegate
import unnamed.UpdateException
import unnamed.UpdateInfo
import unnamed.UpdateOutcome
import unnamed.UpdateRecord
import unnamed.UpdateSelectionPolicy
import unnamed.UpdateStatus
import unnamed.Updater

/**
 * The constructor is private, so the only instance comes from getInstance.
 */
class PulseController private constructor() {

    companion object {
        @Volatile
        private var instance: PulseController? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second null check inside synchronized keeps two racing first callers from creating
         * two controllers.
         */
        fun getInstance(): PulseController {
            return instance ?: synchronized(this) {
                instance ?: PulseController().also { instance = it }
            }
        }
    }

    /**
     * The bundle file chosen for launch; null means the embedded bundle is used.
     */
    private var launchFile: File? = null
    private var usingEmbedded: Boolean = true
    private var localAssets: Map<String, String> = emptyMap()
    private var updatesEnabled: Boolean = false
    /**
     * Set by whichever of initialize or start runs first, after which both return at once, so
     * start only creates the Updater and relaunches when it is the first of the two to run.
     */
    private var started: Boolean = false
    private var config: UpdateConfig? = null
    /**
     * Text of the current update's manifest; it is null for the embedded bundle or when the record
     * carries none.
     */
    private var manifestJson: String? = null
    private var currentUpdate: UpdateInfo? = null
    private var updater: Updater? = null
    /**
     * The state reported through the bridge; only loadNewUpdate changes it, moving from IDLE to
     * NEW_UPDATE_LOADING and then to NEW_UPDATE_LOADED or back to IDLE.
     */
    private var state: UpdateDelegate.State = UpdateDelegate.State.IDLE

    private var database: PulseDatabase? = null
    private var launcher: BundleLauncher? = null
    private var rootDir: File? = null
    private var embeddedManifest: EmbeddedManifest? = null
    /**
     * Holds the manifest from the latest successful check that reported a newer update;
     * fetchUpdate consumes it once and clears it.
     */
    private var cachedManifest: UpdateManifest? = null

    private var appContext: Context? = null
    /**
     * One worker thread, so every queued task (extraction, checks, fetches, downloads and the
     * launch wait) runs one at a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Adapter handed to the Updater in start; its properties read the controller's live fields
     * rather than copies, so each read reflects the latest launch or state change.
     */
    private val bridge = object : UpdateDelegate {
        override val state: UpdateDelegate.State
            get() = this@PulseController.state
        override val checkOnLaunch: String
            get() = this@PulseController.config?.checkOnLaunch ?: "ALWAYS"
        // Zero when no update is current.
        override val launchAttempts: Int
            get() = currentUpdate?.launchAttempts ?: 0

        override fun loadNewUpdate() {
            // The state moves to loading before the fetch is queued; the result arrives later from
            // UpdateLoader.
            this@PulseController.state = UpdateDelegate.State.NEW_UPDATE_LOADING
            fetchUpdate { result ->
                result.fold(
                    onSuccess = { outcome -> this@PulseController.state = if (outcome.isReady) UpdateDelegate.State.NEW_UPDATE_LOADED else UpdateDelegate.State.IDLE },
                    onFailure = { this@PulseController.state = UpdateDelegate.State.IDLE }
                )
                // notifyState is sent after either outcome, so the Updater learns of a ready
                // update and of a return to IDLE alike.
                this@PulseController.updater?.notifyState(this@PulseController.state)
            }
        }

        override fun reload(callback: UpdateDelegate.Callback) {
            // A relaunch picks the best stored update anew through a fresh BundleLauncher; a false
            // result becomes an UpdateException for the callback.
            launchBestUpdate { success ->
                if (success) callback.onSuccess() else callback.onFailure(UpdateException("Failed to relaunch"))
            }
        }

        override fun onLaunchSucceeded() {
            currentUpdate?.let { update ->
                try {
                    // Database errors are logged and swallowed, so a bookkeeping failure does not
                    // disturb the running app.
                    database?.markLaunchSucceeded(update.id)
                } catch (e: Exception) {
                    unnamed.Logger.warn("PulseController", "Failed to record successful launch: ${e.message}")
                }
            }
        }

        override fun onLaunchFailed() {
            // With no current update (embedded launch or nothing selected) there is no record to
            // charge the failure to, so nothing is written.
            val updateId = currentUpdate?.id ?: return
            try {
                database?.recordLaunchFailure(updateId)
            } catch (e: Exception) {
                unnamed.Logger.warn("PulseController", "Failed to record failed launch: ${e.message}")
            }
        }

        override fun rethrowLaunchError(error: Exception) {
            // Rethrows the given exception unchanged on the caller's thread.
            throw error
        }
    }

    /**
     * Must run before initialize or start, since they need appContext and rootDir for directories,
     * the database and asset reads; only the application context is kept, so the singleton holds
     * no short-lived context.
     */
    fun configure(context: Context, config: UpdateConfig) {
        appContext = context.applicationContext
        this.config = config
        this.updatesEnabled = config.enabled
        // All controller files live under filesDir/pulse.
        rootDir = File(context.filesDir, "pulse")
    }

    /**
     * Sets the context and root only when no context is known yet and leaves config alone, so a
     * later initialize reads config from the manifest meta-data.
     */
    fun attachContext(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
            rootDir = File(context.filesDir, "pulse")
        }
    }

    /**
     * The order matters: directories and the database need rootDir and appContext, native config
     * reads the embedded manifest's runtimeVersion, seeding needs the manifest, the database and
     * the channel, and selection needs the seeded record. Without a database, seeding, extraction
     * and selection each return early and the embedded defaults stay.
     */
    fun initialize() {
        if (started) return
        started = true
        createDirectories()
        initDatabase()
        loadEmbeddedManifest()
        if (config == null) {
            config = readNativeConfig()
            config?.let { updatesEnabled = it.enabled
                unnamed.Logger.info("PulseController", "Loaded native config: url=${it.url} runtime=${it.runtimeVersion}")
            }
        }
        seedEmbeddedUpdate()
        // Extraction is only queued; selection below runs at once on this thread and does not wait
        // for it.
        extractEmbeddedAssetsAsync()
        selectBestUpdateSync()
    }

    fun isUsingEmbedded(): Boolean = usingEmbedded
    fun isStarted(): Boolean = started
    fun getConfig(): UpdateConfig? = config
    /**
     * Lowercase hashes of the embedded assets other than the launch bundle.
     */
    fun getEmbeddedAssetHashes(): Set<String> = embeddedManifest?.assets?.filter { !it.isLaunch }?.map { it.hash.lowercase() }?.toSet() ?: emptySet()
    fun getUpdater(): Updater? = updater
    fun getRawLaunchFile(): File? = launchFile
    fun getManifestJson(): String? = manifestJson
    /**
     * Unlike getRawLaunchFile, returns null when the chosen file has since gone from disk.
     */
    fun getLaunchFile(): File? = if (launchFile?.exists() == true) launchFile else null
    fun getCurrentUpdate(): UpdateInfo? = currentUpdate
    fun getLocalAssets(): Map<String, String> = localAssets
    fun getState(): UpdateDelegate.State = state
    /**
     * Both steps do nothing when there is no current update; otherwise success is recorded first
     * and the asset download is queued after it.
     */
    fun onLaunchSuccess() {
        currentUpdate?.let { update ->
            try { database?.markLaunchSucceeded(update.id) } catch (e: Exception) {
                unnamed.Logger.warn("PulseController", "Failed to record successful launch: ${e.message}")
            }
        }
        scheduleAssetDownload()
    }
    fun reportLaunchFailure(reason: String) {
        recordLaunchFailure(reason)
    }

    /**
     * Missing or disabled config is reported synchronously on the caller's thread; otherwise the
     * request runs on the executor and the callback fires from UpdateLoader.
     */
    fun checkForUpdate(callback: (Result<UpdateCheckResult>) -> Unit) {
        val cfg = config
        if (cfg == null) { callback(Result.failure(UpdateException("Not configured"))); return }
        if (!cfg.enabled) { callback(Result.failure(UpdateException("Updates not enabled"))); return }
        executor.execute {
            // Clearing first means a check that finds nothing, or fails, leaves no stale manifest
            // for the next fetchUpdate.
            cachedManifest = null
            UpdateLoader.checkForUpdate(cfg, currentUpdate?.id) { result ->
                result.onSuccess { checkResult ->
                    if (checkResult.updateAvailable && checkResult.manifest != null) {
                        val embeddedTime = embeddedManifest?.commitTime ?: 0L
                        val otaDate = checkResult.manifest.createdAt
                        val otaTime: Long = if (otaDate != null) otaDate.time else 0L
                        // An offered update is dropped when the embedded build is at least as new:
                        // embedded commitTime 1700 and OTA createdAt 1600 give "no update". If
                        // either time is 0 the comparison is skipped and the update stays offered.
                        if (embeddedTime > 0 && otaTime > 0 && embeddedTime >= otaTime) {
                            unnamed.Logger.info("PulseController", "checkForUpdate: embedded is newer or same (embedded=${embeddedTime} >= ota=${otaTime}), no update needed")
                            callback(Result.success(UpdateCheckResult(false)))
                            // Returns from the result lambda, so the original result is not passed
                            // on and the caller gets only the false UpdateCheckResult.
                            return@checkForUpdate
                        }
                        cachedManifest = checkResult.manifest
                        unnamed.Logger.info("PulseController", "checkForUpdate: cached manifest for fetch (ota=${otaTime} > embedded=${embeddedTime})")
                    }
                }
                // Failures and "no update" results pass through unchanged.
                callback(result)
            }
        }
    }

    /**
     * An explicit remoteManifest wins; otherwise the one cached by the last check is used, and
     * with neither UpdateLoader gets null.
     */
    fun fetchUpdate(remoteManifest: UpdateManifest? = null, callback: (Result<UpdateOutcome>) -> Unit) {
        val cfg = config
        val ctx = appContext
        val dir = rootDir
        if (cfg == null || ctx == null || dir == null) { callback(Result.failure(UpdateException("Not configured"))); return }
        if (!cfg.enabled) { callback(Result.failure(UpdateException("Updates not enabled"))); return }
        var manifest = remoteManifest
        if (remoteManifest == null && cachedManifest != null) {
            unnamed.Logger.info("PulseController", "fetchUpdate: using cached manifest from recent check")
            manifest = cachedManifest
        }
        // Cleared once the config checks pass, so a cached manifest serves at most one fetch.
        cachedManifest = null
        executor.execute {
            // database may be null if it failed to open; it is passed on as is.
            UpdateLoader.fetchUpdate(cfg, database, dir, manifest, callback)
        }
    }

    /**
     * Repeats initialize's setup, then adds the Updater and an asynchronous launch.
     */
    fun start() {
        if (started) return
        started = true
        unnamed.Logger.info("PulseController", "Starting controller")
        createDirectories()
        initDatabase()
        loadEmbeddedManifest()
        if (config == null) {
            config = readNativeConfig()
            config?.let { updatesEnabled = it.enabled
                unnamed.Logger.info("PulseController", "Loaded native config: url=${it.url} runtime=${it.runtimeVersion}")
            }
        }
        seedEmbeddedUpdate()
        extractEmbeddedAssetsAsync()
        selectBestUpdateSync()

        val newUpdater = Updater()
        newUpdater.setDelegate(bridge)
        newUpdater.start()
        updater = newUpdater
        // The launcher's result overrides what selectBestUpdateSync chose; on failure the embedded
        // bundle is restored, and the launch check is scheduled either way.
        launchBestUpdate { success ->
            if (success) {
                // "embedded" is only a log label here, used when no update record is current.
                val updateId = currentUpdate?.id ?: "embedded"
                unnamed.Logger.info("PulseController", "Started successfully with update: $updateId")
            } else {
                unnamed.Logger.warn("PulseController", "Failed to start, falling back to embedded")
                resetToEmbedded()
            }
            scheduleLaunchCheck()
        }
    }

    private fun launchBestUpdate(callback: (Boolean) -> Unit) {
        // Any missing dependency reports failure at once without touching the current launch
        // fields.
        val db = database ?: return callback(false)
        val cfg = config ?: return callback(false)
        val ctx = appContext ?: return callback(false)
        val dir = rootDir ?: return callback(false)
        // Each call builds a new launcher that replaces the previous one and applies
        // UpdateSelectionPolicy for the configured runtime version.
        val newLauncher = BundleLauncher(ctx, db, dir, UpdateSelectionPolicy(), cfg.runtimeVersion)
        launcher = newLauncher
        newLauncher.startLaunch { success, error ->
            if (success) {
                launchFile = newLauncher.bundleFile
                usingEmbedded = newLauncher.isUsingEmbedded()
                localAssets = newLauncher.assetMap
                // currentUpdate and manifestJson are cleared first, so a launch of the embedded
                // bundle leaves neither behind from an earlier update.
                currentUpdate = null
                manifestJson = null
                newLauncher.currentUpdate?.let { update ->
                    db.recordLaunchStart(update.updateId)
                    // commitTime is stored as epoch milliseconds through Date.time.
                    currentUpdate = UpdateInfo(update.updateId, update.scopeKey, update.commitTime.time, update.status, update.launchAttempts, update.failedLaunchCount, update.isLaunchable, update.bundleHash, update.runtimeVersion)
                    update.manifest?.let { manifestJson = it.toString() }
                }
            }
            // An error is logged even when success is true; the callback still gets only the
            // boolean.
            if (error != null) {
                unnamed.Logger.warn("PulseController", "Launch error: ${error.message}")
            }
            callback(success)
        }
    }

    /**
     * currentUpdate and manifestJson are left as they were.
     */
    private fun resetToEmbedded() {
        launchFile = null
        usingEmbedded = true
        localAssets = emptyMap()
    }

    private fun scheduleLaunchCheck() {
        val cfg = config ?: return
        if (!cfg.enabled) return
        // The match ignores case, so "wifi_only" counts as WIFI_ONLY; any value other than NEVER
        // or WIFI_ONLY, including ALWAYS, leads to a check.
        val mode = cfg.checkOnLaunch.uppercase()
        if (mode == "NEVER") { unnamed.Logger.info("PulseController", "checkOnLaunch is NEVER, skipping automatic check"); return }
        if (mode == "WIFI_ONLY" && !isOnWifi()) { unnamed.Logger.info("PulseController", "checkOnLaunch is WIFI_ONLY but not on WiFi, skipping"); return }
        val waitMs = cfg.launchWaitMs
        executor.execute {
            // The sleep runs on the shared worker, so everything queued behind it waits too;
            // launchWaitMs 3000 delays the check and all later tasks by three seconds.
            if (waitMs > 0) Thread.sleep(waitMs)
            // checkForUpdate queues a further executor task, so the network check runs only after
            // this task ends.
            checkForUpdateInBackground()
        }
    }

    private fun checkForUpdateInBackground() {
        unnamed.Logger.info("PulseController", "Performing background update check")
        // Nothing here changes the launch fields; a downloaded update is picked up only by a later
        // selection or reload.
        checkForUpdate { result ->
            result.fold(
                onSuccess = { check ->
                    if (check.updateAvailable) { unnamed.Logger.info("PulseController", "Background check: update available, fetching..."); fetchUpdate { fetched -> fetched.fold(onSuccess = { outcome -> if (outcome.isReady) unnamed.Logger.info("PulseController", "Background check: update downloaded and ready") }, onFailure = { e -> unnamed.Logger.warn("PulseController", "Background check: fetch failed - ${e.message}") }) } }
                    else { unnamed.Logger.info("PulseController", "Background check: no update available") }
                },
                onFailure = { error -> unnamed.Logger.warn("PulseController", "Background check failed: ${error.message}") }
            )
        }
    }

    /**
     * A public relaunch, like the bridge's reload but with a plain boolean callback.
     */
    fun reloadBestUpdate(callback: (Boolean) -> Unit) {
        launchBestUpdate { success -> unnamed.Logger.info("PulseController", "Reload: launchBestUpdate success=$success"); callback(success) }
    }

    private fun recordLaunchFailure(reason: String) {
        // Without a current update nothing is recorded.
        val update = currentUpdate ?: return
        try { database?.recordLaunchFailure(update.id) } catch (e: Exception) { unnamed.Logger.warn("PulseController", "Failed to record launch failure: ${e.message}") }
    }

    private fun createDirectories() {
        val base = rootDir ?: return
        // Creates the on-disk layout; mkdirs leaves existing folders alone, so repeated calls
        // change nothing.
        listOf(base, File(base, "updates"), File(base, "assets/sha256"), File(base, "bundles/sha256"), File(base, "staging")).forEach { it.mkdirs() }
    }

    private fun initDatabase() {
        val ctx = appContext ?: return
        val dir = rootDir ?: return
        // On failure database stays null, and later steps that need it return early or report
        // failure.
        try { database = PulseDatabase(ctx, dir); unnamed.Logger.info("PulseController", "Database initialized") }
        catch (e: Exception) { unnamed.Logger.error("PulseController", "Failed to initialize database: ${e.message}") }
    }

    private fun isOnWifi(): Boolean {
        val ctx = appContext ?: return false
        // A missing service, network or capabilities object counts as not on Wi-Fi, so a WIFI_ONLY
        // check is skipped.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private fun loadEmbeddedManifest() {
        val ctx = appContext ?: return
        // Try the pulse/ subfolder first, then the assets root
        for (path in listOf("pulse/embedded-manifest.json", "embedded-manifest.json")) {
            try {
                // A missing file throws from open and a parse error throws too; either moves on to
                // the next path.
                val json = ctx.assets.open(path).bufferedReader().use { it.readText() }
                embeddedManifest = EmbeddedManifest.parse(json)
                unnamed.Logger.info("PulseController", "Loaded embedded manifest from $path: ${embeddedManifest?.updateId}")
                return
            } catch (_: Exception) {}
        }
        // embeddedManifest stays null, which stops seeding and skips the embedded time comparison
        // in checkForUpdate.
        unnamed.Logger.info("PulseController", "No embedded manifest found")
    }

    // Reads the update configuration from the <meta-data> entries of AndroidManifest.xml
    private fun readNativeConfig(): UpdateConfig? {
        val ctx = appContext ?: return null
        try {
            val appInfo = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
            // Absent meta-data or an empty URL yields no config, so checks and fetches report "Not
            // configured".
            val metaData = appInfo.metaData ?: return null
            val url = metaData.getString("PulseUpdatesURL")
            if (url.isNullOrEmpty()) {
                unnamed.Logger.info("PulseController", "No PulseUpdatesURL in AndroidManifest.xml, native config disabled")
                return null
            }
            val enabled = metaData.getBoolean("PulseUpdatesEnabled", true)
            // The runtime version comes from the embedded manifest, else the app's versionName,
            // else its versionCode as text, else "unknown".
            val runtimeVersion = embeddedManifest?.runtimeVersion ?: try {
                val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                pi.versionName ?: pi.versionCode.toString()
            } catch (e: Exception) {
                "unknown"
            }
            // Missing keys default to enabled true, check mode "ALWAYS", a wait of 0 ms, and null
            // channel and signing values.
            return UpdateConfig(
                enabled,
                url,
                runtimeVersion,
                metaData.getString("PulseUpdatesCheckOnLaunch") ?: "ALWAYS",
                metaData.getInt("PulseUpdatesLaunchWaitMs", 0).toLong(),
                metaData.getString("PulseUpdatesChannel"),
                metaData.getString("PulseUpdatesSigningKeyId"),
                metaData.getString("PulseUpdatesSigningPublicKey")
            )
        } catch (e: Exception) {
            unnamed.Logger.warn("PulseController", "Failed to load native config: ${e.message}")
            return null
        }
    }

    /**
     * Falls back from config to the embedded manifest, then to the package versionName or
     * versionCode, and finally to "unknown" if the package lookup fails.
     */
    private fun getRuntimeVersion(): String {
        config?.runtimeVersion?.let { return it }
        embeddedManifest?.runtimeVersion?.let { return it }
        try {
            val ctx = appContext ?: return "unknown"
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            return pi.versionName ?: pi.versionCode.toString()
        } catch (_: Exception) {}
        return "unknown"
    }

    /**
     * Runs on the caller's thread during startup and sets the launch fields from the database
     * before any launcher runs; every failure keeps the embedded defaults.
     */
    private fun selectBestUpdateSync() {
        val db = database
        val runtimeVersion = config?.runtimeVersion ?: getRuntimeVersion()
        unnamed.Logger.info("PulseController", "selectBestUpdateSync: database=${db != null} runtimeVersion=$runtimeVersion")
        if (db == null) { unnamed.Logger.info("PulseController", "selectBestUpdateSync: no database"); return }
        try {
            // Only updates stored for this runtime version are candidates; UpdateSelectionPolicy
            // picks among them.
            val updates = db.getUpdatesForRuntime(runtimeVersion)
            unnamed.Logger.info("PulseController", "selectBestUpdateSync: found ${updates.size} updates")
            val policy = UpdateSelectionPolicy()
            val selected = policy.select(updates)
            if (selected != null) {
                unnamed.Logger.info("PulseController", "selectBestUpdateSync: selected ${selected.updateId} status=${selected.status} bundleHash=${selected.bundleHash}")
                // An embedded winner resets the launch fields to the embedded defaults and leaves
                // currentUpdate as it was.
                if (selected.status == UpdateStatus.EMBEDDED) {
                    launchFile = null
                    usingEmbedded = true
                    localAssets = emptyMap()
                    unnamed.Logger.info("PulseController", "selectBestUpdateSync: using embedded bundle (default RN loading)")
                } else if (selected.bundleHash != null) {
                    // Downloaded bundles sit under assets/sha256 by lowercase hash. If the file is
                    // missing or does not match that hash, nothing changes and the embedded
                    // defaults stay.
                    val bundlePath = File(rootDir, "assets/sha256/${selected.bundleHash.lowercase()}")
                    unnamed.Logger.info("PulseController", "selectBestUpdateSync: bundlePath exists=${bundlePath.exists()}")
                    // The hash is recomputed from the file contents and compared in lowercase; a
                    // record with bundleHash "AB12" reads assets/sha256/ab12, and that file must
                    // hash to "ab12".
                    if (bundlePath.exists() && UpdateLoader.sha256Hex(bundlePath) == selected.bundleHash.lowercase()) {
                        launchFile = bundlePath
                        usingEmbedded = false
                        currentUpdate = UpdateInfo(selected.updateId, selected.scopeKey, selected.commitTime.time, selected.status, selected.launchAttempts, selected.failedLaunchCount, selected.isLaunchable, selected.bundleHash, selected.runtimeVersion)
                        selected.manifest?.let {
                            manifestJson = it.toString()
                            unnamed.Logger.info("PulseController", "selectBestUpdateSync: loaded manifest json")
                        }
                        // The asset map is built only after the bundle check has passed.
                        localAssets = buildLocalAssetsForUpdate(selected.updateId, db)
                        unnamed.Logger.info("PulseController", "selectBestUpdateSync: set launchAssetFile to downloaded bundle, localAssets count=${localAssets.size}")
                    }
                }
            } else { unnamed.Logger.info("PulseController", "selectBestUpdateSync: no update selected") }
        } catch (e: Exception) { unnamed.Logger.error("PulseController", "selectBestUpdateSync error: ${e.message}") }
    }

    private fun seedEmbeddedUpdate() {
        // Runs at most once per embedded manifest id, because an existing "embedded:" record stops
        // it.
        val manifest = embeddedManifest ?: return
        val db = database ?: return
        val updateId = "embedded:${manifest.updateId}"
        // A lookup error is ignored and seeding goes on to the insert.
        try { if (db.getUpdate(updateId) != null) return } catch (_: Exception) {}
        // The bundle hash is taken from the first launch asset in the embedded manifest; it is
        // null when there is none.
        val bundleHash = manifest.assets.firstOrNull { it.isLaunch }?.hash?.lowercase()
        // The channel falls back to "default", the creation time is now, and the last two values
        // start at 0.
        val record = UpdateRecord(
            updateId,
            config?.channel ?: "default",
            manifest.runtimeVersion,
            Date(manifest.commitTime),
            UpdateStatus.EMBEDDED,
            null,
            bundleHash,
            Date(),
            0,
            0
        )
        try { db.insertUpdate(record); unnamed.Logger.info("PulseController", "Seeded embedded update: $updateId") }
        catch (e: Exception) { unnamed.Logger.warn("PulseController", "Failed to seed embedded update: ${e.message}") }
    }

    private fun buildEmbeddedLocalAssets(): Map<String, String> {
        val ctx = appContext ?: return emptyMap()
        val manifest = embeddedManifest ?: return emptyMap()
        val assets = mutableMapOf<String, String>()
        for (asset in manifest.assets) {
            if (!asset.isLaunch) {
                val path = if (asset.fileName != null && asset.directory != null && asset.directory.isNotEmpty()) {
                    "${asset.directory}/${asset.fileName}"
                } else {
                    asset.fileName
                }
                if (path != null) {
                    try {
                        // Opening and closing only checks that the path exists in the packaged
                        // assets.
                        ctx.assets.open(path).close()
                        val fileUri = "asset:///$path"
                        // Both keys point to the same URI; hash is written last, so it wins if
                        // the key equals it.
                        asset.key?.let { assets[it] = fileUri }
                        assets[asset.hash] = fileUri
                    } catch (_: Exception) {}
                }
            }
        }
        unnamed.Logger.info("PulseController", "buildEmbeddedLocalAssets: found ${assets.size} entries")
        return assets
    }

    private fun buildLocalAssetsForUpdate(updateId: String, db: PulseDatabase): Map<String, String> {
        // Embedded entries form the base, so any hash not overridden below keeps its packaged URI.
        val assets = buildEmbeddedLocalAssets().toMutableMap()
        unnamed.Logger.info("PulseController", "buildLocalAssetsForUpdate: embedded base count=${assets.size}")
        val baseDir = rootDir ?: return assets
        try {
            val dbAssets = db.getAssetsForUpdate(updateId)
            unnamed.Logger.info("PulseController", "buildLocalAssetsForUpdate: found ${dbAssets.size} assets in database for update $updateId")
            for (asset in dbAssets) {
                if (!asset.isLaunchAsset) {
                    // Downloaded files are named by lowercase hash, while the map keys use the
                    // hash as stored.
                    val file = File(baseDir, "assets/sha256/${asset.hash.lowercase()}")
                    if (file.exists()) {
                        // Replaces the embedded URI under the same key and hash with the
                        // downloaded file.
                        val fileUri = "file://${file.absolutePath}"
                        asset.key?.let { assets[it] = fileUri }
                        assets[asset.hash] = fileUri
                    } else {
                        // The file is not downloaded, so the embedded URI for the same hash is
                        // reused under the asset's key.
                        val fallback = assets[asset.hash]
                        if (fallback != null && asset.key != null) {
                            assets[asset.key] = fallback
                            unnamed.Logger.info("PulseController", "buildLocalAssetsForUpdate: using embedded fallback for key=${asset.key.take(16)}... hash=${asset.hash.take(16)}...")
                        } else {
                            unnamed.Logger.warn("PulseController", "buildLocalAssetsForUpdate: file not found AND no embedded fallback for hash=${asset.hash.take(16)}...")
                        }
                    }
                }
            }
        } catch (e: Exception) { unnamed.Logger.error("PulseController", "buildLocalAssetsForUpdate error: ${e.message}") }
        // An error stops the loop, but the entries gathered so far are still returned.
        return assets
    }

    /**
     * Skipped when there is no database; with no embedded manifest it still runs, with a null
     * update id.
     */
    private fun extractEmbeddedAssetsAsync() {
        val db = database ?: return
        val manifest = embeddedManifest
        val updateId = manifest?.let { "embedded:${it.updateId}" }
        // Queued behind earlier tasks; startup continues without waiting.
        executor.execute { EmbeddedAssets.extract(db, rootDir!!, updateId) }
    }

    /**
     * Needs a current update; the download runs on the executor after any work already queued.
     */
    private fun scheduleAssetDownload() {
        val db = database ?: return
        val dir = rootDir ?: return
        val update = currentUpdate ?: return
        val updateId = update.id
        executor.execute { AssetFetcher.fetchAssets(db, dir, UpdateSelectionPolicy(), updateId) }
    }
}
