package unnamed

import app.pulse.updates.UpdateManifest

/** A check's answer: whether the server has a new update, and its manifest. */
class UpdateCheckResult(val updateAvailable: Boolean, val manifest: UpdateManifest? = null)
