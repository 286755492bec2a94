package unnamed

import app.pulse.updates.UpdateManifest

/** A fetch's answer: whether an update was downloaded and is ready to launch. */
class UpdateOutcome(val isReady: Boolean, val manifest: UpdateManifest? = null)
