/*
 * Holds the SQL that builds the update store: five tables for updates, their assets, the links
 * between the two, per-update launch health and scoped JSON key/value data, with the indexes kept
 * in a second string. Every statement uses IF NOT EXISTS, so running either string again over an
 * existing database creates nothing new and raises no error for what is already there.
 */
package unnamed

/** The update database's tables and indexes, as statements separated by ";". */
object DatabaseSchema {
    /**
     * update_id ties updates, update_assets and health together, while assets are found by their
     * own integer id. UNIQUE (update_id, asset_id) lets an update link a given asset only once.
     * json_data allows one value per key within each scope key. trimIndent removes the shared
     * leading spaces, leaving statements split by semicolons.
     */
    val schemaSql: String = """
        CREATE TABLE IF NOT EXISTS updates (
            update_id TEXT PRIMARY KEY NOT NULL,
            scope_key TEXT NOT NULL,
            runtime_version TEXT NOT NULL,
            commit_time INTEGER NOT NULL,
            status TEXT NOT NULL,
            manifest TEXT,
            bundle_hash TEXT,
            last_accessed INTEGER,
            successful_launch_count INTEGER NOT NULL DEFAULT 0,
            failed_launch_count INTEGER NOT NULL DEFAULT 0
        );
        CREATE TABLE IF NOT EXISTS assets (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            asset_key TEXT,
            asset_hash TEXT NOT NULL,
            url TEXT,
            type TEXT,
            metadata TEXT,
            download_time INTEGER,
            relative_path TEXT,
            expected_hash TEXT,
            extra_request_headers TEXT,
            marked_for_deletion INTEGER NOT NULL DEFAULT 0,
            main_bundle_dir TEXT,
            main_bundle_filename TEXT
        );
        CREATE TABLE IF NOT EXISTS update_assets (
            update_id TEXT NOT NULL,
            asset_id INTEGER NOT NULL,
            asset_key TEXT,
            asset_hash TEXT,
            is_launch_asset INTEGER NOT NULL DEFAULT 0,
            UNIQUE (update_id, asset_id)
        );
        CREATE TABLE IF NOT EXISTS health (
            update_id TEXT PRIMARY KEY NOT NULL,
            launch_in_progress_at INTEGER,
            consecutive_failures INTEGER NOT NULL DEFAULT 0,
            failed_launch_count INTEGER NOT NULL DEFAULT 0,
            successful_launch_count INTEGER NOT NULL DEFAULT 0,
            app_ready_at INTEGER,
            last_launch_at INTEGER
        );
        CREATE TABLE IF NOT EXISTS json_data (
            scope_key TEXT NOT NULL,
            key TEXT NOT NULL,
            value TEXT,
            last_updated INTEGER,
            UNIQUE (scope_key, key)
        );
    """.trimIndent()

    /**
     * The indexes cover the columns rows are looked up by: updates by runtime version, links by
     * update and assets by hash. They name these tables, so this string has to run after
     * schemaSql.
     */
    val supplementalSql: String = """
        CREATE INDEX IF NOT EXISTS updates_runtime_version ON updates (runtime_version);
        CREATE INDEX IF NOT EXISTS update_assets_update_id ON update_assets (update_id);
        CREATE INDEX IF NOT EXISTS assets_asset_hash ON assets (asset_hash);
    """.trimIndent()
}
