/*
 * Stores updates, assets, the update_assets link table and per-update health counters in a SQLite
 * file, and turns cursor rows back into UpdateRecord and AssetRecord objects. The multi-row
 * queries drain their cursor with generateSequence and a next* helper that returns null at the
 * end. The list is built fully while the cursor is open, and the cursor is closed in a finally
 * block whether or not reading failed. The schema is created from semicolon-separated SQL on first
 * open, and foreign keys are switched on for every connection.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import org.json.JSONObject;

public final class PulseDatabase extends SQLiteOpenHelper {
    public PulseDatabase(Context context, File directory) {
        // The database is the file pulse-v1.db inside the given directory, at schema version 1.
        super(context, new File(directory, "pulse-v1.db").getAbsolutePath(), null, 1);
    }

    /**
     * The update_id, scope_key, runtime_version, commit_time and status columns are required:
     * getColumnIndexOrThrow throws if the query lacks them. The other columns yield null when
     * absent or NULL. Manifest text that fails to parse becomes null instead of failing the whole
     * row.
     */
    private final UpdateRecord updateFromCursor(Cursor cursor) {
        String updateId = cursor.getString(cursor.getColumnIndexOrThrow("update_id"));
        String scopeKey = cursor.getString(cursor.getColumnIndexOrThrow("scope_key"));
        String runtimeVersion = cursor.getString(cursor.getColumnIndexOrThrow("runtime_version"));
        Date commitTime = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("commit_time")));
        UpdateStatus.Companion companion = UpdateStatus.Companion;
        String statusValue = cursor.getString(cursor.getColumnIndexOrThrow("status"));
        UpdateStatus status = companion.fromValue(statusValue);
        String manifestJson = getStringOrNull(cursor, "manifest");
        JSONObject manifest;
        if (manifestJson != null) {
            try {
                manifest = new JSONObject(manifestJson);
            } catch (Exception e) {
                manifest = null;
            }
        } else {
            manifest = null;
        }
        String bundleHash = getStringOrNull(cursor, "bundle_hash");
        Number lastAccessedMillis = getLongOrNull(cursor, "last_accessed");
        Date lastAccessed;
        if (lastAccessedMillis != null) {
            long millis = lastAccessedMillis.longValue();
            lastAccessed = new Date(millis);
        } else {
            lastAccessed = null;
        }
        // Prefer the health table's counters, falling back to the update row's own columns
        int successCount = getIntOrDefault(cursor, "health_success", getIntOrDefault(cursor, "successful_launch_count", 0));
        // Example: getUpdate selects only the updates table, so health_fail is absent,
        // getColumnIndex returns -1, and the row's own failed_launch_count is used, or 0 if that
        // is NULL.
        int failCount = getIntOrDefault(cursor, "health_fail", getIntOrDefault(cursor, "failed_launch_count", 0));
        return new UpdateRecord(updateId, scopeKey, runtimeVersion, commitTime, status, manifest, bundleHash, lastAccessed, successCount, failCount);
    }

    /**
     * generateSequence stops at the first null, so returning null once moveToNext fails ends the
     * sequence exactly at the last row.
     */
    private static final AssetRecord nextUnusedAsset(Cursor cursor, PulseDatabase database) {
        if (cursor.moveToNext()) {
            return database.assetFromCursor(cursor);
        }
        return null;
    }

    /**
     * The argument is ignored: every id becomes one "?" bind marker.
     */
    private static final CharSequence toPlaceholder(String it) {
        return "?";
    }

    private static final UpdateRecord nextEmbeddedUpdate(Cursor cursor, PulseDatabase database) {
        if (cursor.moveToNext()) {
            return database.updateFromCursor(cursor);
        }
        return null;
    }

    /**
     * getColumnIndex returns -1 for a column the current query did not select, so an absent column
     * and a NULL value both give the default.
     */
    private final int getIntOrDefault(Cursor cursor, String column, int defaultValue) {
        int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
            return cursor.getInt(columnIndex);
        }
        return defaultValue;
    }

    /**
     * Called from the joinToString lambda in deleteUpdates to produce one placeholder per id.
     */
    public static CharSequence placeholderFor(String s) {
        return toPlaceholder(s);
    }

    private final Long getLongOrNull(Cursor cursor, String column) {
        int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
            return cursor.getLong(columnIndex);
        }
        return null;
    }

    private final String getStringOrNull(Cursor cursor, String column) {
        int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
            return cursor.getString(columnIndex);
        }
        return null;
    }

    /**
     * Ends the getAllUpdates sequence the same way as nextUnusedAsset, at the first failed
     * moveToNext.
     */
    private static final UpdateRecord nextUpdate(Cursor cursor, PulseDatabase database) {
        if (cursor.moveToNext()) {
            return database.updateFromCursor(cursor);
        }
        return null;
    }

    /**
     * Ends the getUpdatesForRuntime sequence at the first failed moveToNext.
     */
    private static final UpdateRecord nextRuntimeUpdate(Cursor cursor, PulseDatabase database) {
        if (cursor.moveToNext()) {
            return database.updateFromCursor(cursor);
        }
        return null;
    }

    /**
     * Ends the getAssetsForUpdate sequence at the first failed moveToNext.
     */
    private static final AssetRecord nextUpdateAsset(Cursor cursor, PulseDatabase database) {
        if (cursor.moveToNext()) {
            return database.assetFromCursor(cursor);
        }
        return null;
    }

    private final AssetRecord assetFromCursor(Cursor cursor) {
        Long id = getLongOrNull(cursor, "id");
        String assetKey = getStringOrNull(cursor, "asset_key");
        // When the assets row has no asset_key, the link_key alias selected by getAssetsForUpdate
        // supplies the key instead.
        String key = assetKey == null ? getStringOrNull(cursor, "link_key") : assetKey;
        String hash = cursor.getString(cursor.getColumnIndexOrThrow("asset_hash"));
        String url = getStringOrNull(cursor, "url");
        String type = getStringOrNull(cursor, "type");
        String metadataJson = getStringOrNull(cursor, "metadata");
        JSONObject metadata;
        if (metadataJson != null) {
            try {
                metadata = new JSONObject(metadataJson);
            } catch (Exception e) {
                metadata = null;
            }
        } else {
            metadata = null;
        }
        Number downloadMillis = getLongOrNull(cursor, "download_time");
        Date downloadTime;
        if (downloadMillis != null) {
            long millis = downloadMillis.longValue();
            downloadTime = new Date(millis);
        } else {
            downloadTime = null;
        }
        String relativePath = getStringOrNull(cursor, "relative_path");
        String expectedHash = getStringOrNull(cursor, "expected_hash");
        String headersJson = getStringOrNull(cursor, "extra_request_headers");
        Map headers;
        // Header names keep their JSON order in a LinkedHashMap. Any exception while parsing or
        // reading a value discards the whole map as null.
        if (headersJson != null) {
            try {
                JSONObject headersObject = new JSONObject(headersJson);
                Iterator<String> keys = headersObject.keys();
                Sequence keySequence = SequencesKt.asSequence(keys);
                headers = new LinkedHashMap<>();
                for (Iterator iterator = keySequence.iterator(); iterator.hasNext();) {
                    Object headerName = iterator.next();
                    headers.put(headerName, headersObject.getString((String) headerName));
                }
            } catch (Exception e) {
                headers = null;
            }
        } else {
            headers = null;
        }
        // Flags are stored as integers, and only exactly 1 counts as true. is_launch_asset exists
        // only in getAssetsForUpdate's joined result, so it is false for rows from the other
        // queries.
        boolean markedForDeletion = getIntOrDefault(cursor, "marked_for_deletion", 0) == 1;
        String mainBundleDir = getStringOrNull(cursor, "main_bundle_dir");
        String mainBundleFilename = getStringOrNull(cursor, "main_bundle_filename");
        boolean isLaunchAsset = getIntOrDefault(cursor, "is_launch_asset", 0) == 1;
        return new AssetRecord(id, key, hash, url, type, metadata, downloadTime, relativePath, expectedHash, headers, markedForDeletion, mainBundleDir, mainBundleFilename, isLaunchAsset);
    }

    /**
     * Reads the assets that no update_assets row references, then deletes those same rows, then
     * deletes links whose update no longer exists. Reading first lets the returned list describe
     * exactly the asset rows the first DELETE removes.
     */
    public final List takeUnusedAssets() {
        List assets;
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM assets\nWHERE id NOT IN (SELECT DISTINCT asset_id FROM update_assets)", (String[])null);
        Throwable failure = null;

        try {
            PulseDatabase database = this;
            // toList forces the whole sequence here, while the cursor is still open. A lazy
            // sequence read after closeFinally would hit a closed cursor.
            assets = SequencesKt.toList(SequencesKt.generateSequence(() -> nextUnusedAsset(cursor, database)));
        } catch (Throwable e) {
            // The recorded failure is handed to closeFinally, so an error while closing is
            // attached as suppressed rather than replacing the original exception.
            failure = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }

        this.getWritableDatabase().execSQL("DELETE FROM assets\nWHERE id NOT IN (SELECT DISTINCT asset_id FROM update_assets)");
        this.getWritableDatabase().execSQL("DELETE FROM update_assets\nWHERE update_id NOT IN (SELECT update_id FROM updates)");
        return assets;
    }

    /**
     * Only changes an existing health row. If no row has this update_id, the statement matches
     * nothing and no counter is recorded.
     */
    public final void recordLaunchFailure(String updateId) {
        this.getWritableDatabase().execSQL("UPDATE health SET\n    failed_launch_count = failed_launch_count + 1,\n    consecutive_failures = consecutive_failures + 1,\n    launch_in_progress_at = NULL\nWHERE update_id = ?", new String[]{updateId});
    }

    public final void markLaunchSucceeded(String updateId) {
        // One timestamp feeds both app_ready_at and last_launch_at, so the two always match after
        // a success. The failure streak is reset to 0.
        long now = System.currentTimeMillis();
        this.getWritableDatabase().execSQL("UPDATE health SET\n    app_ready_at = ?,\n    last_launch_at = ?,\n    successful_launch_count = successful_launch_count + 1,\n    consecutive_failures = 0\nWHERE update_id = ?", new Object[]{now, now, updateId});
    }

    /**
     * An empty list returns without touching the database. Example: ["a","b"] builds "update_id IN
     * (?,?)" with the bind arguments a and b. The limit of -1 means the "..." truncation is never
     * applied.
     */
    public final void deleteUpdates(List updateIds) {
        if (!updateIds.isEmpty()) {
            String placeholders = CollectionsKt.joinToString((Iterable)updateIds, ",", "", "", -1, "...", item -> placeholderFor((String) item));
            SQLiteDatabase database = this.getWritableDatabase();
            String whereClause = "update_id IN (" + placeholders + ')';
            // toArray into a String array requires every element to be a String. Any other type
            // throws ArrayStoreException.
            String[] whereArgs = (String[])((Collection)updateIds).toArray(new String[0]);
            database.delete("updates", whereClause, whereArgs);
        }
    }

    /**
     * Writes the status's stored value. An unknown updateId updates no row and raises no error.
     */
    public final void updateStatus(String updateId, UpdateStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", status.getValue());
        this.getWritableDatabase().update("updates", values, "update_id = ?", new String[]{updateId});
    }

    public final List getEmbeddedUpdates() {
        // LIKE matches the "embedded:" prefix. There is no health join or ORDER BY, so the launch
        // counts come from the update rows and the row order is not fixed.
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM updates WHERE update_id LIKE 'embedded:%'", (String[])null);
        Throwable failure = null;

        List updates;
        try {
            PulseDatabase database = this;
            updates = SequencesKt.toList(SequencesKt.generateSequence(() -> nextEmbeddedUpdate(cursor, database)));
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }

        return updates;
    }

    /**
     * No id is written, so the database assigns it. The return value is the new row id, or -1 if
     * SQLiteDatabase.insert fails. is_launch_asset is not stored here; it belongs to the link
     * written by linkAssetToUpdate.
     */
    public final long insertAsset(AssetRecord asset) {
        ContentValues values = new ContentValues();
        values.put("asset_key", asset.getKey());
        values.put("asset_hash", asset.getHash());
        values.put("url", asset.getUrl());
        values.put("type", asset.getType());
        JSONObject metadata = asset.getMetadata();
        values.put("metadata", metadata != null ? metadata.toString() : null);
        Date downloadTime = asset.getDownloadTime();
        values.put("download_time", downloadTime != null ? downloadTime.getTime() : null);
        values.put("relative_path", asset.getRelativePath());
        values.put("expected_hash", asset.getExpectedHash());
        Map headers = asset.getExtraRequestHeaders();
        // Headers are saved as one JSON object, which assetFromCursor parses back into a map.
        values.put("extra_request_headers", headers != null ? (new JSONObject(headers)).toString() : null);
        values.put("marked_for_deletion", asset.isMarkedForDeletion() ? 1 : 0);
        values.put("main_bundle_dir", asset.getMainBundleDir());
        values.put("main_bundle_filename", asset.getMainBundleFilename());
        return this.getWritableDatabase().insert("assets", (String)null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema text is split on every ";", so it must use semicolons only between
        // statements. Example: "CREATE A; CREATE B;" splits into "CREATE A", " CREATE B" and "",
        // which gives two trimmed statements and drops the blank one. Each is run alone because
        // execSQL takes one statement per call.
        Iterable schemaStatements = (Iterable) StringsKt.split(DatabaseSchema.INSTANCE.getSchemaSql(), new String[]{";"}, false, 0);
        ArrayList nonBlankSchema = new ArrayList<>();
        for (Object statement : schemaStatements) {
            if (!StringsKt.isBlank((String) statement)) {
                nonBlankSchema.add(statement);
            }
        }
        int schemaCount = nonBlankSchema.size();
        int supplementalIndex = 0;
        int schemaIndex = 0;
        while (schemaIndex < schemaCount) {
            Object statement = nonBlankSchema.get(schemaIndex);
            schemaIndex++;
            db.execSQL(StringsKt.trim((String) statement).toString() + ";");
        }
        // The supplemental SQL runs after the schema, so it can refer to tables the schema just
        // created.
        Iterable supplementalStatements = (Iterable) StringsKt.split(DatabaseSchema.INSTANCE.getSupplementalSql(), new String[]{";"}, false, 0);
        ArrayList nonBlankSupplemental = new ArrayList<>();
        for (Object statement : supplementalStatements) {
            if (!StringsKt.isBlank((String) statement)) {
                nonBlankSupplemental.add(statement);
            }
        }
        int supplementalCount = nonBlankSupplemental.size();
        while (supplementalIndex < supplementalCount) {
            Object statement = nonBlankSupplemental.get(supplementalIndex);
            supplementalIndex++;
            db.execSQL(StringsKt.trim((String) statement).toString() + ";");
        }
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The record's launch counts are written into the update row itself. A row that conflicts on
     * insert is replaced rather than causing an error.
     */
    public final void insertUpdate(UpdateRecord update) {
        ContentValues values = new ContentValues();
        values.put("update_id", update.getUpdateId());
        values.put("scope_key", update.getScopeKey());
        values.put("runtime_version", update.getRuntimeVersion());
        values.put("commit_time", Long.valueOf(update.getCommitTime().getTime()));
        values.put("status", update.getStatus().getValue());
        JSONObject manifest = update.getManifest();
        values.put("manifest", manifest != null ? manifest.toString() : null);
        values.put("bundle_hash", update.getBundleHash());
        Date lastAccessed = update.getLastAccessed();
        values.put("last_accessed", lastAccessed != null ? Long.valueOf(lastAccessed.getTime()) : null);
        values.put("successful_launch_count", Integer.valueOf(update.getSuccessfulLaunchCount()));
        values.put("failed_launch_count", Integer.valueOf(update.getFailedLaunchCount()));
        // 5 == SQLiteDatabase.CONFLICT_REPLACE
        this.getWritableDatabase().insertWithOnConflict("updates", null, values, 5);
    }

    public final List getAllUpdates() {
        // The LEFT JOIN keeps updates that have no health row. For such an update with
        // u.successful_launch_count = 3, health_success is 3. Results come newest commit first.
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT u.*,\n       COALESCE(h.successful_launch_count, u.successful_launch_count) as health_success,\n       COALESCE(h.failed_launch_count, u.failed_launch_count) as health_fail\nFROM updates u\nLEFT JOIN health h ON u.update_id = h.update_id\nORDER BY u.commit_time DESC", null);
        Throwable failure = null;

        List updates;
        try {
            PulseDatabase database = this;
            updates = SequencesKt.toList(SequencesKt.generateSequence(() -> nextUpdate(cursor, database)));
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }

        return updates;
    }

    /**
     * Reads at most the first matching row and returns null when none matches. Without the health
     * join, the counts come from the update row.
     */
    public final UpdateRecord getUpdate(String updateId) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM updates WHERE update_id = ?", new String[]{updateId});
        Throwable failure = null;

        UpdateRecord update;
        try {
            if (cursor.moveToFirst()) {
                update = updateFromCursor(cursor);
            } else {
                update = null;
            }
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }

        return update;
    }

    public final List getAssetsForUpdate(String updateId) {
        // The inner join returns only assets linked to this update. The link's asset_key is
        // aliased as link_key so it does not collide with the asset's own asset_key.
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT a.*, ua.asset_key as link_key, ua.is_launch_asset\nFROM assets a\nJOIN update_assets ua ON a.id = ua.asset_id\nWHERE ua.update_id = ?", new String[]{updateId});
        Throwable failure = null;

        List assets;
        try {
            PulseDatabase database = this;
            assets = SequencesKt.toList(SequencesKt.generateSequence(() -> nextUpdateAsset(cursor, database)));
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }

        return assets;
    }

    public final List getUpdatesForRuntime(String runtimeVersion) {
        // Same health fallback as getAllUpdates, restricted to this runtime version and to updates
        // whose status is 'ready' or 'embedded'.
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT u.*,\n       COALESCE(h.successful_launch_count, u.successful_launch_count) as health_success,\n       COALESCE(h.failed_launch_count, u.failed_launch_count) as health_fail\nFROM updates u\nLEFT JOIN health h ON u.update_id = h.update_id\nWHERE u.runtime_version = ? AND u.status IN ('ready', 'embedded')\nORDER BY u.commit_time DESC", new String[]{runtimeVersion});
        Throwable failure = null;

        List updates;
        try {
            PulseDatabase database = this;
            updates = SequencesKt.toList(SequencesKt.generateSequence(() -> nextRuntimeUpdate(cursor, database)));
        } catch (Throwable e) {
            failure = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(cursor, failure);
        }

        return updates;
    }

    /**
     * The link stores its own key and hash next to the asset id. Inserting a conflicting link
     * again replaces the earlier row instead of failing.
     */
    public final void linkAssetToUpdate(long assetId, String updateId, String assetKey, String assetHash, boolean isLaunchAsset) {
        ContentValues values = new ContentValues();
        values.put("update_id", updateId);
        values.put("asset_id", assetId);
        values.put("asset_key", assetKey);
        values.put("asset_hash", assetHash);
        values.put("is_launch_asset", isLaunchAsset ? 1 : 0);
        this.getWritableDatabase().insertWithOnConflict("update_assets", (String)null, values, 5);
    }

    /**
     * The time is stored as epoch milliseconds, which updateFromCursor reads back into a Date.
     */
    public final void markAccessed(String updateId) {
        ContentValues values = new ContentValues();
        values.put("last_accessed", System.currentTimeMillis());
        this.getWritableDatabase().update("updates", values, "update_id = ?", new String[]{updateId});
    }
}
