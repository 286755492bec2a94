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
    val channelName: String? get() = channel
    val keyId: String? get() = signingKeyId
    val publicKey: String? get() = signingPublicKey
    /** The scope key updates are stored under, as the embedded update is. */
    val projectId: String get() = channel ?: "default"
}
