package unnamed

import java.util.Date
import org.json.JSONObject

/**
 * A row of the updates table. [successfulLaunchCount] and [failedLaunchCount] are the health table's counts
 * when it has a row for the update.
 */
class UpdateRecord(
    val updateId: String,
    val scopeKey: String,
    val runtimeVersion: String,
    val commitTime: Date,
    val status: UpdateStatus,
    val manifest: JSONObject?,
    val bundleHash: String?,
    val lastAccessed: Date?,
    val successfulLaunchCount: Int,
    val failedLaunchCount: Int,
) {
    /** A new update as the loader records it, before any launch. */
    constructor(
        updateId: String,
        channelId: String,
        runtimeVersion: String,
        createdAt: Date,
        status: UpdateStatus,
        metadata: JSONObject?,
        manifestHash: String?,
        createdAtDate: Date?,
    ) : this(updateId, channelId, runtimeVersion, createdAt, status, metadata, manifestHash, createdAtDate, 0, 0)

    val id: String get() = updateId
    val channel: String get() = scopeKey
    val manifestJson: JSONObject? get() = manifest
    val launchHash: String? get() = bundleHash
    val launchAttempts: Int get() = successfulLaunchCount + failedLaunchCount
    val launchFailures: Int get() = failedLaunchCount
    val isLaunchable: Boolean
        get() = status == UpdateStatus.READY || status == UpdateStatus.EMBEDDED || status == UpdateStatus.DEVELOPMENT
    val isActive: Boolean get() = isLaunchable
}
