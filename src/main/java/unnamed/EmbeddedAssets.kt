package unnamed

import app.pulse.updates.database.PulseDatabase
import java.io.File

/**
 * The embedded update's assets. They stay in the APK: the controller maps them to asset:/// URIs and
 * BundleLauncher copies one into the cache when an update needs it (both hold a Context; this gets none), so
 * extraction only makes sure the cache they are copied to exists.
 */
internal object EmbeddedAssets {
    fun extract(db: PulseDatabase, dir: File, updateId: String?) {
        File(dir, "assets/sha256").mkdirs()
    }
}
