/*
 * Stores updates, their assets, the links between them, per-update launch health and scoped JSON
 * values in one SQLite file named pulse-v1.db inside the given directory. Writes go through
 * writableDatabase and reads through readableDatabase, with each cursor closed by use.
 * cursorToUpdate and cursorToAsset turn rows into records and tolerate absent or NULL columns, so
 * one mapper serves both plain and joined queries. Assets are inserted on their own and tied to
 * updates by linkAssetToUpdate; deleteUpdates drops update rows and deleteUnusedAssets later
 * prunes stale links and orphan assets. A launch is tracked by recordLaunchStart, then
 * markLaunchSucceeded or recordLaunchFailure.
 */
package app.pulse.updates.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import org.json.JSONObject
import unnamed.AssetRecord as PulseAsset
import unnamed.DatabaseSchema
import unnamed.UpdateRecord as PulseUpdate
import unnamed.UpdateStatus as PulseUpdateStatus

/**
 * Passing an absolute path places the file in the given directory instead of the app's default
 * database folder. The helper opens the file lazily on the first readableDatabase or
 * writableDatabase access, and runs onCreate only when the file is new.
 */
class PulseDatabase(context: Context, directory: File) : SQLiteOpenHelper(
    context, File(directory, "pulse-v1.db").absolutePath, null, 1
) {
    /**
     * Returns the new row id, or -1 if SQLite rejects the row, since plain insert does not replace
     * conflicts. Callers pass this id to linkAssetToUpdate as assetId.
     */
    fun insertAsset(asset: PulseAsset): Long {
        val values = ContentValues()
        values.put("asset_key", asset.key)
        values.put("asset_hash", asset.hash)
        values.put("url", asset.url)
        values.put("type", asset.type)
        values.put("metadata", asset.metadata?.toString())
        // Nullable fields are stored as SQL NULL, and the Date is stored as epoch milliseconds.
        values.put("download_time", asset.downloadTime?.time)
        values.put("relative_path", asset.relativePath)
        values.put("expected_hash", asset.expectedHash)
        // The header map is stored as JSON object text, which cursorToAsset parses back into a
        // map.
        values.put("extra_request_headers", asset.extraRequestHeaders?.let { JSONObject(it).toString() })
        values.put("marked_for_deletion", if (asset.markedForDeletion) 1 else 0)
        values.put("main_bundle_dir", asset.mainBundleDir)
        values.put("main_bundle_filename", asset.mainBundleFilename)
        
        return writableDatabase.insert("assets", null, values)
    }

    /**
     * With CONFLICT_REPLACE, a row that clashes on a unique constraint is deleted and replaced by
     * this one, so its old column values are not merged in.
     */
    fun insertUpdate(update: PulseUpdate) {
        val values = ContentValues()
        values.put("update_id", update.updateId)
        values.put("scope_key", update.scopeKey)
        values.put("runtime_version", update.runtimeVersion)
        values.put("commit_time", update.commitTime.time)
        // Status is stored as its string value; getUpdatesForRuntime filters on these strings and
        // cursorToUpdate maps them back through fromValue.
        values.put("status", update.status.value)
        values.put("manifest", update.manifest?.toString())
        values.put("bundle_hash", update.bundleHash)
        values.put("last_accessed", update.lastAccessed?.time)
        values.put("successful_launch_count", update.successfulLaunchCount)
        values.put("failed_launch_count", update.failedLaunchCount)
        
        writableDatabase.insertWithOnConflict("updates", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Newest commit first. The LEFT JOIN keeps updates that have no health row, and COALESCE then
     * falls back to the update's own counts. For example, an update storing 2 successes with a
     * health row of 5 successes and 1 failure yields health_success 5 and health_fail 1.
     */
    fun allUpdates(): List<PulseUpdate> {
        val sql = "SELECT u.*,\n" +
                "       COALESCE(h.successful_launch_count, u.successful_launch_count) as health_success,\n" +
                "       COALESCE(h.failed_launch_count, u.failed_launch_count) as health_fail\n" +
                "FROM updates u\n" +
                "LEFT JOIN health h ON u.update_id = h.update_id\n" +
                "ORDER BY u.commit_time DESC"
        return readableDatabase.rawQuery(sql, null).use { cursor ->
            ArrayList<PulseUpdate>().apply {
                while (cursor.moveToNext()) {
                    add(cursorToUpdate(cursor))
                }
            }
        }
    }

    /**
     * The join adds the link's asset_key as link_key and is_launch_asset, which cursorToAsset
     * reads only when present. The update id is bound as a parameter, not spliced into the SQL.
     */
    fun getAssetsForUpdate(updateId: String): List<PulseAsset> {
        val sql = "SELECT a.*, ua.asset_key as link_key, ua.is_launch_asset\n" +
                "FROM assets a\n" +
                "JOIN update_assets ua ON a.id = ua.asset_id\n" +
                "WHERE ua.update_id = ?"
        return readableDatabase.rawQuery(sql, arrayOf(updateId)).use { cursor ->
            ArrayList<PulseAsset>().apply {
                while (cursor.moveToNext()) {
                    add(cursorToAsset(cursor))
                }
            }
        }
    }

    fun deleteUnusedAssets(): List<PulseAsset> {
        // Collects the rows before deleting them with the same condition, so the caller gets the
        // removed assets, for example to delete their files.
        val unused = readableDatabase.rawQuery("SELECT * FROM assets\nWHERE id NOT IN (SELECT DISTINCT asset_id FROM update_assets)", null).use { cursor ->
            ArrayList<PulseAsset>().apply {
                while (cursor.moveToNext()) {
                    add(cursorToAsset(cursor))
                }
            }
        }
        // Assets are deleted while update_assets still holds links to removed updates. An asset
        // used only by such a stale link survives this call and is removed on the next one, after
        // the second statement below has cleared the link.
        writableDatabase.execSQL("DELETE FROM assets\nWHERE id NOT IN (SELECT DISTINCT asset_id FROM update_assets)")
        // Removes link rows whose update no longer exists, such as those left by deleteUpdates.
        writableDatabase.execSQL("DELETE FROM update_assets\nWHERE update_id NOT IN (SELECT update_id FROM updates)")
        return unused
    }

    fun deleteUpdates(updateIds: List<String>) {
        // An empty list returns early, so no statement runs.
        if (updateIds.isEmpty()) return
        // One placeholder per id; three ids give "?,?,?", and the ids are bound as arguments.
        val placeholders = updateIds.joinToString(",") { "?" }
        writableDatabase.delete("updates", "update_id IN ($placeholders)", updateIds.toTypedArray())
    }

    fun embeddedUpdates(): List<PulseUpdate> {
        // The match is by id prefix only. With no health join, launch counts come from the update
        // row itself.
        return readableDatabase.rawQuery("SELECT * FROM updates WHERE update_id LIKE 'embedded:%'", null).use { cursor ->
            ArrayList<PulseUpdate>().apply {
                while (cursor.moveToNext()) {
                    add(cursorToUpdate(cursor))
                }
            }
        }
    }

    /**
     * Returns the first row with this hash, or null. With no ORDER BY, which duplicate comes back
     * is unspecified, and with no join isLaunchAsset is false.
     */
    fun getAssetByHash(hash: String): PulseAsset? {
        return readableDatabase.rawQuery("SELECT * FROM assets WHERE asset_hash = ? LIMIT 1", arrayOf(hash)).use { cursor ->
            if (cursor.moveToFirst()) cursorToAsset(cursor) else null
        }
    }

    /**
     * Returns null when the update has no health row. Otherwise the pair holds
     * consecutive_failures and whether a launch start is still recorded; for example, 2 failures
     * with a non-null timestamp give (2, true).
     */
    fun getHealthInfo(updateId: String): Pair<Int, Boolean>? {
        return readableDatabase.rawQuery("SELECT consecutive_failures, launch_in_progress_at FROM health WHERE update_id = ?", arrayOf(updateId)).use { cursor ->
            if (cursor.moveToFirst()) {
                Pair(
                    cursor.getInt(cursor.getColumnIndexOrThrow("consecutive_failures")),
                    !cursor.isNull(cursor.getColumnIndexOrThrow("launch_in_progress_at"))
                )
            } else null
        }
    }

    fun getJsonData(key: String, scopeKey: String): JSONObject? {
        // Arguments are bound in the order scopeKey then key, matching the placeholders. Stored
        // text that is not valid JSON yields null, just as a missing row does.
        return readableDatabase.rawQuery("SELECT value FROM json_data WHERE scope_key = ? AND key = ?", arrayOf(scopeKey, key)).use { cursor ->
            if (cursor.moveToFirst()) {
                try {
                    JSONObject(cursor.getString(0))
                } catch (e: Exception) {
                    null
                }
            } else null
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Each script is split on ";", and every non-blank piece runs as its own statement with
        // the semicolon added back. The schema text therefore must not contain a semicolon inside
        // a statement. schemaSql runs before supplementalSql.
        DatabaseSchema.schemaSql.split(";").filter { it.isNotBlank() }.forEach { sql ->
            db.execSQL(sql.trim() + ";")
        }
        DatabaseSchema.supplementalSql.split(";").filter { it.isNotBlank() }.forEach { sql ->
            db.execSQL(sql.trim() + ";")
        }
        db.execSQL("PRAGMA foreign_keys=ON;")
    }

    /**
     * No health join here, so the launch counts come from the update row.
     */
    fun getUpdate(updateId: String): PulseUpdate? {
        return readableDatabase.rawQuery("SELECT * FROM updates WHERE update_id = ?", arrayOf(updateId)).use { cursor ->
            if (cursor.moveToFirst()) cursorToUpdate(cursor) else null
        }
    }

    /**
     * Unlike updatesForRuntimeVersion, only 'ready' and 'embedded' rows are returned. These
     * literals must match the stored status values.
     */
    fun getUpdatesForRuntime(runtimeVersion: String): List<PulseUpdate> {
        val sql = "SELECT u.*,\n" +
                "       COALESCE(h.successful_launch_count, u.successful_launch_count) as health_success,\n" +
                "       COALESCE(h.failed_launch_count, u.failed_launch_count) as health_fail\n" +
                "FROM updates u\n" +
                "LEFT JOIN health h ON u.update_id = h.update_id\n" +
                "WHERE u.runtime_version = ? AND u.status IN ('ready', 'embedded')\n" +
                "ORDER BY u.commit_time DESC"
        return readableDatabase.rawQuery(sql, arrayOf(runtimeVersion)).use { cursor ->
            ArrayList<PulseUpdate>().apply {
                while (cursor.moveToNext()) {
                    add(cursorToUpdate(cursor))
                }
            }
        }
    }

    /**
     * The asset_key stored here is what getAssetsForUpdate exposes as link_key. A conflicting link
     * is replaced as a whole.
     */
    fun linkAssetToUpdate(assetId: Long, updateId: String, assetKey: String?, assetHash: String, isLaunchAsset: Boolean) {
        val values = ContentValues()
        values.put("update_id", updateId)
        values.put("asset_id", assetId)
        values.put("asset_key", assetKey)
        values.put("asset_hash", assetHash)
        values.put("is_launch_asset", if (isLaunchAsset) 1 else 0)
        writableDatabase.insertWithOnConflict("update_assets", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Stamps the current wall-clock time. An unknown id changes no rows.
     */
    fun markAccessed(updateId: String) {
        val values = ContentValues()
        values.put("last_accessed", System.currentTimeMillis())
        writableDatabase.update("updates", values, "update_id = ?", arrayOf(updateId))
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // SQLite enables foreign-key enforcement per connection, so it is turned on each time the
        // database opens.
        db.execSQL("PRAGMA foreign_keys=ON;")
    }

    /**
     * Runs only when the constructor's version exceeds the file's. With the version fixed at 1
     * there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Bumps both failure counters and clears the in-progress marker; for example, 1 and 1 become 2
     * and 2. An update without a health row is left unchanged.
     */
    fun recordLaunchFailure(updateId: String) {
        writableDatabase.execSQL(
            "UPDATE health SET\n" +
                    "    failed_launch_count = failed_launch_count + 1,\n" +
                    "    consecutive_failures = consecutive_failures + 1,\n" +
                    "    launch_in_progress_at = NULL\n" +
                    "WHERE update_id = ?",
            arrayOf(updateId)
        )
    }

    /**
     * Sets the in-progress timestamp that getHealthInfo reports until markLaunchSucceeded or
     * recordLaunchFailure clears it. An existing health row keeps its counts.
     */
    fun recordLaunchStart(updateId: String) {
        val now = System.currentTimeMillis()
        val values = ContentValues()
        values.put("update_id", updateId)
        values.put("launch_in_progress_at", now)
        values.put("consecutive_failures", 0)
        // CONFLICT_IGNORE creates a row with zero consecutive failures only if none exists and
        // leaves an existing row untouched. That is why the next statement sets the timestamp
        // separately.
        writableDatabase.insertWithOnConflict("health", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        writableDatabase.execSQL("UPDATE health SET launch_in_progress_at = ? WHERE update_id = ?", arrayOf<Any>(now, updateId))
    }

    /**
     * Like recordLaunchFailure, this does nothing when there is no health row. A success resets
     * consecutive_failures to 0 and clears the in-progress marker.
     */
    fun markLaunchSucceeded(updateId: String) {
        val now = System.currentTimeMillis()
        // app_ready_at and last_launch_at receive the same time. For example, 4 successes and 3
        // consecutive failures become 5 and 0.
        writableDatabase.execSQL(
            "UPDATE health SET\n" +
                    "    app_ready_at = ?,\n" +
                    "    last_launch_at = ?,\n" +
                    "    successful_launch_count = successful_launch_count + 1,\n" +
                    "    consecutive_failures = 0,\n" +
                    "    launch_in_progress_at = NULL\n" +
                    "WHERE update_id = ?",
            arrayOf<Any>(now, now, updateId)
        )
    }

    fun setJsonData(key: String, value: JSONObject, scopeKey: String) {
        val values = ContentValues()
        values.put("scope_key", scopeKey)
        values.put("key", key)
        values.put("value", value.toString())
        values.put("last_updated", System.currentTimeMillis())
        // last_updated is stamped on every write. A conflicting row is replaced, not merged.
        writableDatabase.insertWithOnConflict("json_data", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Changing the status decides whether getUpdatesForRuntime returns the update.
     */
    fun updateStatus(updateId: String, status: PulseUpdateStatus) {
        val values = ContentValues()
        values.put("status", status.value)
        writableDatabase.update("updates", values, "update_id = ?", arrayOf(updateId))
    }

    /**
     * Same as getUpdatesForRuntime, but returns every status.
     */
    fun updatesForRuntimeVersion(runtimeVersion: String): List<PulseUpdate> {
        val sql = "SELECT u.*,\n" +
                "       COALESCE(h.successful_launch_count, u.successful_launch_count) as health_success,\n" +
                "       COALESCE(h.failed_launch_count, u.failed_launch_count) as health_fail\n" +
                "FROM updates u\n" +
                "LEFT JOIN health h ON u.update_id = h.update_id\n" +
                "WHERE u.runtime_version = ?\n" +
                "ORDER BY u.commit_time DESC"
        return readableDatabase.rawQuery(sql, arrayOf(runtimeVersion)).use { cursor ->
            ArrayList<PulseUpdate>().apply {
                while (cursor.moveToNext()) {
                    add(cursorToUpdate(cursor))
                }
            }
        }
    }

    /**
     * Serves both plain asset rows and joined rows. asset_hash is required and throws if the
     * column is absent, while every other column is optional.
     */
    private fun cursorToAsset(cursor: Cursor): PulseAsset {
        // Try assets.asset_key first, then fall back to update_assets.asset_key (aliased as link_key for joins)
        val assetKey = getStringOrNull(cursor, "asset_key") ?: getStringOrNull(cursor, "link_key")
        return PulseAsset(
            id = getLongOrNull(cursor, "id"),
            key = assetKey,
            hash = cursor.getString(cursor.getColumnIndexOrThrow("asset_hash")),
            url = getStringOrNull(cursor, "url"),
            type = getStringOrNull(cursor, "type"),
            metadata = getStringOrNull(cursor, "metadata")?.let { 
                // Malformed metadata becomes null instead of failing the whole read.
                try { JSONObject(it) } catch (e: Exception) { null } 
            },
            downloadTime = getLongOrNull(cursor, "download_time")?.let { java.util.Date(it) },
            relativePath = getStringOrNull(cursor, "relative_path"),
            expectedHash = getStringOrNull(cursor, "expected_hash"),
            extraRequestHeaders = getStringOrNull(cursor, "extra_request_headers")?.let {
                // One unreadable header value discards the whole map, because the catch wraps the
                // entire loop.
                try {
                    val json = JSONObject(it)
                    val map = mutableMapOf<String, String>()
                    json.keys().forEach { key -> map[key] = json.getString(key) }
                    map
                } catch (e: Exception) { null }
            },
            markedForDeletion = getIntOrDefault(cursor, "marked_for_deletion", 0) == 1,
            mainBundleDir = getStringOrNull(cursor, "main_bundle_dir"),
            mainBundleFilename = getStringOrNull(cursor, "main_bundle_filename"),
            isLaunchAsset = getIntOrDefault(cursor, "is_launch_asset", 0) == 1
        )
    }

    /**
     * Returns the default when the column is absent (index -1) or holds NULL. The two helpers
     * below follow the same rule with null.
     */
    private fun getIntOrDefault(cursor: Cursor, column: String, defaultValue: Int): Int {
        val index = cursor.getColumnIndex(column)
        return if (index >= 0 && !cursor.isNull(index)) cursor.getInt(index) else defaultValue
    }

    private fun getLongOrNull(cursor: Cursor, column: String): Long? {
        val index = cursor.getColumnIndex(column)
        return if (index >= 0 && !cursor.isNull(index)) cursor.getLong(index) else null
    }

    private fun getStringOrNull(cursor: Cursor, column: String): String? {
        val index = cursor.getColumnIndex(column)
        return if (index >= 0 && !cursor.isNull(index)) cursor.getString(index) else null
    }

    /**
     * update_id, scope_key, runtime_version, commit_time and status are required and throw if
     * their columns are absent.
     */
    private fun cursorToUpdate(cursor: Cursor): PulseUpdate {
        return PulseUpdate(
            updateId = cursor.getString(cursor.getColumnIndexOrThrow("update_id")),
            scopeKey = cursor.getString(cursor.getColumnIndexOrThrow("scope_key")),
            runtimeVersion = cursor.getString(cursor.getColumnIndexOrThrow("runtime_version")),
            commitTime = java.util.Date(cursor.getLong(cursor.getColumnIndexOrThrow("commit_time"))),
            status = PulseUpdateStatus.fromValue(cursor.getString(cursor.getColumnIndexOrThrow("status"))),
            manifest = getStringOrNull(cursor, "manifest")?.let {
                try { JSONObject(it) } catch (e: Exception) { null }
            },
            bundleHash = getStringOrNull(cursor, "bundle_hash"),
            lastAccessed = getLongOrNull(cursor, "last_accessed")?.let { java.util.Date(it) },
            successfulLaunchCount = getIntOrDefault(cursor, "health_success", getIntOrDefault(cursor, "successful_launch_count", 0)),
            failedLaunchCount = getIntOrDefault(cursor, "health_fail", getIntOrDefault(cursor, "failed_launch_count", 0))
        )
    }
}
