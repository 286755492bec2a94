package unnamed

import app.pulse.updates.UpdateManifest

typealias FetchResult = UpdateOutcome

/** A fetch's answer: whether an update was downloaded and is ready to launch. */
class UpdateOutcome(val downloaded: Boolean, val manifest: UpdateManifest? = null) {
    val isReady: Boolean get() = downloaded
}
