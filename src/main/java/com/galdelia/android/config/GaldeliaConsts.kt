package com.galdelia.android.config

object GaldeliaConsts {
    /** Time in the background after which a return to the app starts a new session. */
    const val SESSION_TIMEOUT_MS: Long = 30 * 60 * 1000L
}
