/*
 * Renders a decoded tree with BelteFenPaywallTree under Robolectric and the Compose test harness.
 * It checks what a German locale and new-user eligibility make visible, and what the purchase
 * callback receives. The tree's products sit at top level, and the product selector picks them by
 * id. Each tap on the translated CTA appends the selected product id to a list. A screenshot of
 * the first frame is written under target, with no assertion on it.
 */
package io.beltefen.purchases

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.BelteFenPaywallTree
import unnamed.ProductVisibilityContext
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PaywallTreeViewTest {
    /**
     * The top-level products give the selector its labels. The title and CTA have German
     * overrides, the "returning" text requires isNewUser false, and the carousel is a type the
     * renderer does not know.
     */
    private val treeJson = """
        {
          "theme": {"background": "#101018", "textColor": "#FAFAFA", "primaryColor": "#5B5BD6", "cardBackground": "#1C1C26"},
          "products": [
            {"identifier": "lyra_monthly", "label": "Monthly", "price": "$4.99"},
            {"identifier": "lyra_yearly", "label": "Yearly", "price": "$39.99", "badge": "Best value", "highlight": true}
          ],
          "translations": {"de": {"title": {"text": "Lyra Pro freischalten"}, "cta": {"text": "Weiter"}}},
          "root": {"type": "stack", "crossAlign": "stretch", "spacing": 14, "scroll": {"mode": "normal"},
            "style": {"padding": 24, "useThemeBackground": true},
            "children": [
              {"type": "text", "id": "title", "text": "Unlock Lyra Pro", "animation": {"type": "slide"},
               "style": {"fontSize": 28, "fontWeight": "bold", "textAlign": "center"}},
              {"type": "rating", "value": 4.5, "label": "12k ratings"},
              {"type": "text", "id": "returning", "text": "Welcome back", "visibleIf": {"isNewUser": false}},
              {"type": "productSelector", "productIds": ["lyra_monthly", "lyra_yearly"]},
              {"type": "divider"},
              {"type": "carousel", "id": "unknown"},
              {"type": "button", "id": "cta", "text": "Continue", "microtext": "Cancel anytime", "onTap": {"type": "purchase"}}
            ]}
        }
    """.trimIndent()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun treeRendersTranslatedAndVisibleNodesAndPurchasesTheSelectedProduct() = runComposeUiTest {
        val tree = PaywallJsonUtils.decodeTree(Json.parseToJsonElement(treeJson))
        val purchased = mutableListOf<String>()
        setContent {
            // The composition gets the Robolectric application as its LocalContext.
            CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) {
                BelteFenPaywallTree(tree, onPurchase = { purchased += it }, locale = "de-DE", eligibility = ProductVisibilityContext(isNewUser = true))
            }
        }
        // The region-tagged locale "de-DE" still selects the "de" translations, so the German
        // title replaces the English one.
        onNodeWithText("Lyra Pro freischalten").assertExists()
        onNodeWithText("Unlock Lyra Pro").assertDoesNotExist()
        // The node asks for isNewUser false while eligibility says true, so it is left out.
        onNodeWithText("Welcome back").assertDoesNotExist()
        onNodeWithText("Monthly").assertExists()
        onNodeWithText("Yearly").assertExists()
        onNodeWithText("Cancel anytime").assertExists()

        val png = File("target/paywall-tree.png")
        ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", png)

        // The highlighted product is selected first; tapping another card selects it.
        onNodeWithText("Weiter").performClick()
        onNodeWithText("Monthly").performClick()
        onNodeWithText("Weiter").performClick()
        // The first CTA tap buys the highlighted yearly product; once the monthly card is tapped,
        // the second buys monthly.
        assertEquals(listOf("lyra_yearly", "lyra_monthly"), purchased)
    }
}
