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
    val successfulLaunchCount: Int = 0,
    val failedLaunchCount: Int = 0,
) {
    val launchAttempts: Int get() = successfulLaunchCount + failedLaunchCount
    val isLaunchable: Boolean
        get() = status == UpdateStatus.READY || status == UpdateStatus.EMBEDDED || status == UpdateStatus.DEVELOPMENT
}
