package unnamed

/** The update the controller launched. */
data class UpdateInfo(
    val id: String,
    val channel: String,
    val commitTimeMillis: Long,
    val status: UpdateStatus,
    val launchAttempts: Int,
    val launchFailures: Int,
    val isActive: Boolean,
    val bundleHash: String?,
    val runtimeVersion: String,
)
