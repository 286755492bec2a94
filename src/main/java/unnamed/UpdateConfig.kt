package unnamed

/** The update settings: the manifest meta-data PulseUpdates* or a config given to the controller. */
data class UpdateConfig(
    val enabled: Boolean,
    val url: String,
    val runtimeVersion: String,
    val checkOnLaunch: String,
    val launchWaitMs: Long,
    val channel: String?,
    val signingKeyId: String?,
    val signingPublicKey: String?,
) {
    /** The scope key updates are stored under, as the embedded update is. */
    val scopeKey: String get() = channel ?: "default"
}
