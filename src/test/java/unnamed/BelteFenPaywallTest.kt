/*
 * Composes BelteFenPaywall in two forms: from a PaywallDocument given directly, and from a
 * placement fetched from a local PaywallBackend, next to BelteFenPaywallTree for a decoded tree.
 * The document tests check what shows for a locale, variables and a new user. They then check that
 * tabs, product cards, the paged CTA, the terms link and the close button reach their callbacks or
 * start an activity. The placement test switches between the fetched screen, a tree and an unknown
 * placement by changing compose state. It then reads the backend's recorded events to see which
 * screen reported what.
 */
package unnamed

import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import io.beltefen.backend.PaywallBackend
import io.beltefen.purchases.PaywallDocument
import io.beltefen.purchases.PaywallJsonUtils
import io.beltefen.purchases.PaywallTree
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

/** BelteFenPaywall as an app composes it, with the Android context the host provides. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BelteFenPaywallTest {
    private val app = RuntimeEnvironment.getApplication()

    // Two pages (the second with its own header), an urgency banner, two tabs, a trial toggle, two products for a new user and one
    // that only a returning user sees, a German translation and a {{ }} variable.
    private val document = Json.decodeFromString(PaywallDocument.serializer(), """
        {
          "theme": { "background": "#101018", "primaryColor": "#7C5CFF" },
          "header": { "title": "Lyra Premium", "subtitle": "Hi {{user.name}}, every song, no ads" },
          "urgency": { "title": "Ends soon", "deadline": "2099-01-01T00:00:00Z" },
          "features": [ { "icon": "music", "text": "Offline listening" } ],
          "products": [
            { "identifier": "annual", "label": "Yearly", "badge": "Best value", "trialDays": 7, "highlight": true },
            { "identifier": "monthly", "label": "Monthly", "sublabel": "Cancel any time" },
            { "identifier": "winback", "label": "Welcome back", "visibility": { "isNewUser": false } }
          ],
          "tabs": { "tabs": [ { "id": "all", "label": "All plans" }, { "id": "trial", "label": "With trial", "productIds": ["annual"] } ] },
          "freeTrialToggle": { "label": "Free trial", "onProductId": "annual", "offProductId": "monthly" },
          "cta": { "text": "Continue", "microtext": "Renews automatically" },
          "footer": { "termsUrl": "https://example.com/terms", "privacyUrl": "https://example.com/privacy" },
          "pages": [ { "id": "intro" }, { "id": "plans", "header": { "title": "Pick your plan" } } ],
          "translations": { "de": { "header": { "title": "Lyra Premium auf Deutsch" } } }
        }
    """)

    @Test
    fun documentShowsItsSectionsForTheUserAndLocale() = runComposeUiTest {
        setContent {
            CompositionLocalProvider(LocalContext provides app) {
                BelteFenPaywall(
                    document = document, onPurchase = {}, onDismiss = {}, variables = mapOf("user.name" to "Ada"),
                    locale = "de-AT", eligibility = ProductVisibilityContext(isNewUser = true),
                )
            }
        }
        // The locale "de-AT" falls back to the "de" translation of the header title.
        onNodeWithText("Lyra Premium auf Deutsch").assertExists()
        // The variables map is flat, so the key "user.name" fills {{user.name}}.
        onNodeWithText("Hi Ada, every song, no ads").assertExists()
        // The badge shows in capitals as "BEST VALUE", and trialDays 7 becomes "7-day free trial".
        listOf("\u23F1 Limited offer", "Offline listening", "All plans", "With trial", "Yearly", "BEST VALUE", "7-day free trial", "Monthly",
            "Cancel any time", "Free trial", "Continue", "Renews automatically").forEach { onNodeWithText(it).assertExists() }
        // The winback product is for returning users only, and eligibility marks this user as new.
        onNodeWithText("Welcome back").assertDoesNotExist()
        // Links show on the last page only.
        onNodeWithText("Terms").assertDoesNotExist()

        // The directory has to exist before ImageIO writes the capture into it; the image is only
        // saved, not checked.
        File("target/screenshots").mkdirs()
        ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", File("target/screenshots/paywall-document.png"))

        // The "With trial" tab narrows the products to the annual plan.
        onNodeWithText("With trial").performClick()
        // The tab's productIds hold only "annual", so the monthly card goes.
        onNodeWithText("Monthly").assertDoesNotExist()
        onNodeWithText("Yearly").assertExists()
    }

    @Test
    fun productCtaLinksAndCloseReachTheirCallbacks() {
        // Declared outside runComposeUiTest so the callbacks and the assertions share them.
        val purchased = mutableListOf<String>()
        var dismissed = 0
        runComposeUiTest {
            setContent {
                CompositionLocalProvider(LocalContext provides app) {
                    BelteFenPaywall(document = document, onPurchase = { purchased += it }, onDismiss = { dismissed++ })
                }
            }
            // The first page's CTA only turns the page.
            onNodeWithText("Continue").performClick()
            // The second page shows its own header title.
            onNodeWithText("Pick your plan").assertExists()
            assertEquals(emptyList<String>(), purchased)

            // The toggle's on product is selected at first; the tap picks the other one.
            onNodeWithText("Monthly").performClick()
            onNodeWithText("Continue").performClick()
            // This CTA tap comes on the last page, where the CTA buys the selected product.
            assertEquals(listOf("monthly"), purchased)

            onNodeWithText("Terms").performClick()
            // Robolectric records the started activity; the link opens as ACTION_VIEW on the terms
            // URL.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://example.com/terms", intent.dataString)

            onNodeWithText("\u2715").performClick()
            assertEquals(1, dismissed)
        }
    }

    @Test
    fun placementShowsTheFetchedPaywallOrTheErrorScreen() {
        val baseUrl = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData.getString("BelteFenBaseURL")
        // use closes the backend when the block ends, even if an assertion fails.
        PaywallBackend(File(javaClass.getResource("/paywalls")!!.toURI()), URL(baseUrl).port).use { backend ->
            val purchased = mutableListOf<String>()
            var dismissed = 0
            runComposeUiTest {
                // Compose state, so assigning placement or tree inside the test recomposes the
                // content.
                var placement by mutableStateOf("upgrade")
                var tree by mutableStateOf<PaywallTree?>(null)
                setContent {
                    CompositionLocalProvider(LocalContext provides app) {
                        val shownTree = tree
                        // With a tree set, the tree screen reports under the placement "offer";
                        // otherwise the "upgrade" placement is fetched and shown.
                        if (shownTree != null) BelteFenPaywallTree(shownTree, onPurchase = { purchased += it }, onDismiss = { dismissed++ }, placement = "offer")
                        else BelteFenPaywall(placement = placement, onPurchase = { purchased += it }, onDismiss = { dismissed++ })
                    }
                }
                // Waits up to 10 s for the fetched paywall, whose content comes from the /paywalls
                // resources.
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Go Premium")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Subscribe").performClick()
                onNodeWithText("\u2715").performClick()

                // A tree's buttons record the purchase start and the dismissal; the document screen's record neither.
                tree = PaywallJsonUtils.decodeTree(Json.parseToJsonElement("""{"root": {"type": "stack", "children": [
                    {"type": "button", "text": "Buy", "onTap": {"type": "purchase", "productId": "lyra_premium_yearly"}},
                    {"type": "button", "text": "Not now", "onTap": {"type": "dismiss"}}]}}"""))
                onNodeWithText("Buy").performClick()
                onNodeWithText("Not now").performClick()
                // Subscribe on the fetched screen bought the monthly product, and Buy on the tree
                // bought the yearly one.
                assertEquals(listOf("lyra_premium_monthly", "lyra_premium_yearly"), purchased)
                for (kind in listOf("paywall_shown", "purchase_started", "dismissed")) {
                    // Each kind must appear in some event that also mentions "offer".
                    waitUntil(timeoutMillis = 10_000) { backend.events().any { kind in it && "offer" in it } }
                }
                // Events mentioning "upgrade" are reduced to their kind, which must be exactly
                // paywall_shown.
                assertEquals(listOf("paywall_shown"), backend.events().filter { "upgrade" in it }.map { Json.parseToJsonElement(it).jsonObject.getValue("kind").jsonPrimitive.content })
                // Clearing the tree brings back the placement screen.
                tree = null

                placement = "nowhere"
                // An unknown placement leads to the error screen and its Close button.
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Couldn't load this offer.")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Close").performClick()
                // Three dismissals: the ✕ on the fetched screen, the tree's "Not now" and this
                // Close.
                assertEquals(3, dismissed)
            }
        }
    }
}
