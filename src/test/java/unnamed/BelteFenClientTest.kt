/*
 * Runs MainApplication's shared BelteFenClient against a local PaywallBackend. The backend serves
 * the /paywalls test resources on the port taken from the manifest's BelteFenBaseURL metadata. The
 * tests fetch a paywall and read it back from a freshly configured client's cache after the
 * backend is gone. They also check that an unknown placement yields null, and wait for four
 * tracking events to reach the backend. A separate plain JUnit class, with no Robolectric
 * application, expects shared to throw before configuration.
 */
package unnamed

import android.content.pm.PackageManager
import com.musicapp.lyra.MainApplication
import io.beltefen.backend.PaywallBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL

/** MainApplication's configured client against the backend stand-in on the loopback port the manifest names. */
@RunWith(RobolectricTestRunner::class)
class BelteFenClientTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * A new backend starts for each test instance, and stop closes it after each test.
     */
    private val backend = PaywallBackend(
        File(javaClass.getResource("/paywalls")!!.toURI()),
        URL(app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData.getString("BelteFenBaseURL")).port,
    )

    @After
    fun stop() = backend.close()

    @Test
    fun fetchedPaywallIsDecodedAndCachedForANewClient() = runBlocking {
        val fetched = BelteFenClient.shared.fetchPaywall("onboarding")!!
        assertEquals("onboarding", fetched.identifier)
        assertEquals("Lyra Premium", fetched.document.header.title)
        assertEquals("b", fetched.experiment?.variant)

        // With the backend closed, only the cache can supply the paywall to the new client.
        backend.close()
        val first = BelteFenClient.shared
        BelteFenClient.configure(app)
        // configure replaces the shared instance instead of reusing it.
        assertNotSame(first, BelteFenClient.shared)
        assertEquals(fetched, BelteFenClient.shared.cachedPaywall("onboarding"))
    }

    @Test
    fun unknownPlacementGivesNullAndCachesNothing() = runBlocking {
        assertNull(BelteFenClient.shared.fetchPaywall("nowhere"))
        assertNull(BelteFenClient.shared.cachedPaywall("nowhere"))
    }

    @Test
    fun eachTrackCallReachesTheBackend() = runBlocking {
        val client = BelteFenClient.shared
        client.trackPaywallShown("onboarding")
        client.trackPurchaseStarted("onboarding")
        client.trackDismissed("onboarding")
        client.trackCustomEvent("onboarding", "faq_opened")
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms, for up to 10 s, until four events have arrived.
        while (backend.events().size < 4 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Comparing sets of parsed JSON makes the check independent of arrival order and key
        // order.
        assertEquals(
            setOf(
                """{"kind":"paywall_shown","placement":"onboarding"}""",
                """{"kind":"purchase_started","placement":"onboarding"}""",
                """{"kind":"dismissed","placement":"onboarding"}""",
                """{"kind":"custom","placement":"onboarding","name":"faq_opened"}""",
            ).map(Json::parseToJsonElement).toSet(),
            backend.events().map(Json::parseToJsonElement).toSet(),
        )
    }
}

/** Outside Robolectric nothing has configured the client. */
class BelteFenClientUnconfiguredTest {
    @Test
    fun sharedThrowsBeforeConfiguration() {
        assertThrows(IllegalStateException::class.java) { BelteFenClient.shared }
    }
}
