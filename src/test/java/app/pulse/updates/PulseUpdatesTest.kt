/*
 * Runs the update system end to end under Robolectric. Each test starts the app as a cold process,
 * publishes signed manifests to a local UpdateServer, and then checks which bundle React Native
 * loads, what the database holds, and how check and fetch answer. Meta-data in the package info
 * configures the controller before every start, and the static controller instance is cleared so
 * that each start builds a new one. Asynchronous work is awaited either through a latch on a
 * callback or by polling a condition, including a count of the controller's start log lines.
 */
package app.pulse.updates

import android.app.Application
import app.pulse.updates.database.PulseDatabase
import com.facebook.react.ReactInstanceManager
import com.musicapp.lyra.MainApplication
import java.io.File
import java.net.URI
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import pulse.server.UpdateServer
import unnamed.UpdateCheckResult
import unnamed.UpdateOutcome
import unnamed.UpdateStatus

/**
 * The update system as the app runs it. Each start is a new process: a new controller and MainApplication, whose
 * React Native host then loads the bundle it names. Updates come from the stand-in server, signed with its key.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the tests start MainApplication themselves, once per start
class PulseUpdatesTest {
    @get:Rule val temp = TemporaryFolder()
    private val base: Application get() = RuntimeEnvironment.getApplication()
    private val controller: PulseController get() = PulseController.getInstance()
    /**
     * Opened lazily on the directory the controller stores under, so tests read the rows the app
     * wrote.
     */
    private val db by lazy { PulseDatabase(base, File(base.filesDir, "pulse")) }
    private val keys = ed25519()
    private lateinit var serverDir: File
    private lateinit var server: UpdateServer
    /**
     * The loaded bundle path when a start falls back to the bundle inside the APK.
     */
    private val embedded = "assets://index.android.bundle"
    private val v2 = "globalThis.release = 2"

    @Before
    fun setUp() {
        serverDir = temp.newFolder("server")
        File(serverDir, "files").mkdir()
        // The server signs manifests with the key written here. Tests rewrite this file to sign
        // with a different key.
        File(serverDir, "signing-key.der").writeBytes(keys.private.encoded)
        server = UpdateServer(serverDir).start()
        meta("PulseUpdatesURL", "${server.url}/manifest")
        // The raw key: the last 32 bytes of its X.509 form.
        meta("PulseUpdatesSigningPublicKey", Base64.getEncoder().encodeToString(keys.public.encoded.takeLast(32).toByteArray()))
        // Starts do no launch-time check by default, so nothing is downloaded at startup unless a
        // test sets ALWAYS.
        meta("PulseUpdatesCheckOnLaunch", "NEVER")
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun embeddedFirstThenTheUpdateStartDownloadedThenEmbeddedWhenItsFileIsCutShortOrGone() {
        publish("v2", v2)
        meta("PulseUpdatesCheckOnLaunch", "ALWAYS")
        // With ALWAYS, the first start still loads the embedded bundle while v2 downloads in the
        // background, so the test polls until its row is READY.
        assertEquals(embedded, startApp().loadedBundle)
        waitFor { db.getUpdate("v2")?.status == UpdateStatus.READY }
        // NEVER keeps the later starts from checking again, so they launch what is already stored.
        meta("PulseUpdatesCheckOnLaunch", "NEVER")

        val next = startApp()
        assertEquals(v2, next.loadedBundleText)
        // getLocalAssets maps the manifest's asset key to a file URI of the downloaded copy.
        assertEquals("logo of v2", File(URI(controller.getLocalAssets().getValue("logo"))).readText())

        File(next.loadedBundle).writeText("globalThis.rel") // cut short
        val starts = startsLogged()
        // The cut-short bundle is not launched, and the start falls back to embedded. The test
        // waits for that start to be logged before asking for the launch file.
        assertEquals(embedded, startApp().loadedBundle)
        waitFor { startsLogged() > starts }
        assertEquals(null, controller.getLaunchFile())
        // Deleting the file outright must lead to the same fallback.
        assertTrue(File(next.loadedBundle).delete())
        assertEquals(embedded, startApp().loadedBundle)
    }

    @Test
    fun checkReportsTheServersUpdateAndFetchStoresIt() {
        startApp()
        assertFalse(check().getOrThrow().updateAvailable) // 204: nothing published
        publish("v0", "globalThis.release = 0", createdAt = "2024-06-01T00:00:00.000Z")
        assertFalse(check().getOrThrow().updateAvailable) // older than the embedded bundle
        publish("v2", v2)
        assertEquals("v2", check().getOrThrow().manifest!!.updateId)

        assertTrue(fetch().getOrThrow().isReady)
        // Fetched files are stored under the SHA-256 of their content, so the bundle's path
        // follows from its text.
        assertEquals(v2, File(base.filesDir, "pulse/assets/sha256/${sha256(v2)}").readText())
        assertEquals(UpdateStatus.READY, db.getUpdate("v2")!!.status)
    }

    @Test
    fun refusesAManifestSignedWithAnotherKeyAndABundleOrAssetWithTheWrongHash() {
        startApp()
        publish("v2", v2)
        // Signing with a fresh key makes the check fail on the signature; the original key is put
        // back right after.
        File(serverDir, "signing-key.der").writeBytes(ed25519().private.encoded)
        assertEquals("Signature verification failed", check().exceptionOrNull()?.message)

        File(serverDir, "signing-key.der").writeBytes(keys.private.encoded)
        // The manifest claims the hash of other text, so the downloaded bundle cannot match and
        // the update is marked FAILED.
        publish("v2", v2, bundleHash = sha256("globalThis.release = 3"))
        assertEquals("Bundle hash mismatch", fetch().exceptionOrNull()?.message)
        assertEquals(UpdateStatus.FAILED, db.getUpdate("v2")!!.status)
        publish("v2", v2)
        // The manifest is republished with the right bundle hash, and the logo file is then
        // swapped, so only the asset hash fails.
        File(serverDir, "files/v2.png").writeText("another logo")
        assertEquals("Asset hash mismatch", fetch().exceptionOrNull()?.message)
        assertEquals(UpdateStatus.FAILED, db.getUpdate("v2")!!.status)
        // Neither failed download is launched.
        assertEquals(embedded, startApp().loadedBundle)
    }

    @Test
    fun launchesAreRecordedAndAnUpdateThatFailedIsNotLaunchedAgain() {
        publish("v2", v2)
        startApp()
        assertTrue(fetch().getOrThrow().isReady)
        // The number of logged starts is taken before this start, so waitFor can tell when its
        // launch has finished.
        val starts = startsLogged()
        assertEquals(v2, startApp().loadedBundleText)

        // The JS side reports success once the bundle runs, after the launch is done.
        waitFor { startsLogged() > starts }
        controller.onLaunchSuccess()
        // The success count is read through getUpdatesForRuntime, which reports the health table's
        // counts.
        assertEquals(1, db.getUpdatesForRuntime("1.0").first { it.updateId == "v2" }.successfulLaunchCount)
        assertFalse(db.getHealthInfo("v2")!!.second) // no launch in progress after the success
        startApp() // the next start keeps the counts
        waitFor { startsLogged() > starts + 1 }
        // The count stays at 1, because a start alone does not add a success.
        assertEquals(1, db.getUpdatesForRuntime("1.0").first { it.updateId == "v2" }.successfulLaunchCount)
        controller.reportLaunchFailure("JS error")
        // A single reported failure is enough to send the next start back to embedded.
        assertEquals(embedded, startApp().loadedBundle)
    }

    /** A cold start: a new controller and MainApplication; then the app's React Native host loads its bundle. */
    private fun startApp(): ReactInstanceManager {
        // Clears PulseController's static instance by reflection, so getInstance builds a fresh
        // controller as a new process would.
        PulseController::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val app = MainApplication()
        // Attaching the test's base context first gives MainApplication the package info that
        // meta() edits.
        shadowOf(app).callAttach(base.baseContext)
        app.onCreate()
        return app.reactNativeHost.reactInstanceManager.apply { createReactContext() }
    }

    /**
     * A start is counted once, whether it succeeded or failed.
     */
    private fun startsLogged() = ShadowLog.getLogsForTag("PulseController")
        .count { it.msg.startsWith("Started successfully") || it.msg.startsWith("Failed to start") }

    /**
     * Writes into the app's mutable package info, so a controller created later reads the new
     * value.
     */
    private fun meta(name: String, value: String) =
        shadowOf(base.packageManager).getInternalMutablePackageInfo(base.packageName).applicationInfo!!.metaData.putString(name, value)

    /**
     * Rewrites the single manifest the server serves, so publishing replaces any earlier update.
     * Passing a different bundleHash puts a wrong hash into the manifest.
     */
    private fun publish(id: String, bundle: String, createdAt: String = "2025-06-01T00:00:00.000Z", bundleHash: String = sha256(bundle)) {
        File(serverDir, "files/$id.js").writeText(bundle)
        File(serverDir, "files/$id.png").writeText("logo of $id")
        val logo = JSONObject().put("key", "logo").put("hash", sha256("logo of $id"))
            .put("url", "${server.url}/files/$id.png").put("contentType", "image/png")
        // Tests read these rows back under runtime version 1.0.
        val manifest = JSONObject().put("updateId", id).put("runtimeVersion", "1.0").put("createdAt", createdAt)
            .put("bundle", JSONObject().put("hash", bundleHash).put("url", "${server.url}/files/$id.js"))
            .put("assets", JSONArray().put(logo))
        File(serverDir, "manifest.json").writeText(manifest.toString())
    }

    private fun check(): Result<UpdateCheckResult> = await { controller.checkForUpdate(it) }

    private fun fetch(): Result<UpdateOutcome> = await { controller.fetchUpdate(null, it) }

    /**
     * Turns a callback call into a blocking one: the callback stores the result and releases the
     * latch. The test fails if no answer comes within 10 seconds, so result is set by the time it
     * is read.
     */
    private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        val done = CountDownLatch(1)
        var result: Result<T>? = null
        call { result = it; done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return result!!
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // A condition that throws counts as false, so polling can begin before the row or file
        // exists. It checks every 20 ms and fails after 10 seconds.
        while (!runCatching(condition).getOrDefault(false)) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun ed25519(): KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /**
     * Gives the lower-case hex of the SHA-256 of the UTF-8 text, the form used by manifest hashes
     * and stored asset file names.
     */
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
