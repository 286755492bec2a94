/*
 * Checks how the paywall model reads JSON. PaywallJsonUtils.decodeTree turns a parsed element into
 * a PaywallTree, filling in defaults and normalizing shorthand styles, node types and pages. The
 * serializers of PaywallResponse and PaywallCacheEntry read a section-based document and its cache
 * record. Tree tests parse text first, decode it, then compare fields or round-trip through the
 * generated serializer; a tree that fails to decode comes back as an empty tree, not an exception.
 * Response tests apply the dark theme over the light one and confirm that a missing required field
 * raises SerializationException naming it.
 */
package io.beltefen.purchases

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PaywallModelTest {
  /**
   * Packs most shorthand forms into one tree: sizes as the strings "fill", "120" and "tall" or a
   * percent object, padding with only some sides, bare numbers for margin and corner radius, a
   * per-corner object, a border with only a colour, an unknown node type, a node with no type, a
   * child that is a plain string, and a page whose id is empty.
   */
  private val treeJson = """
    {"version": 1, "theme": {"primaryColor": "#5B5BD6"}, "variables": {"price": "$4.99"},
     "root": {"type": "stack", "id": "main", "direction": "horizontal", "spacing": 8,
       "scroll": {"mode": "paged", "autoPageMs": 3000},
       "style": {"width": "fill", "height": {"percent": 50}, "padding": {"top": 4, "left": 6}, "margin": 10,
                 "cornerRadius": 12, "border": {"color": "#ffffff"}, "shadow": {"radius": 4}},
       "children": [
         {"type": "text", "id": "t1", "text": "Go premium", "maxLines": 2, "style": {"width": "120", "height": "tall"}},
         {"type": "button", "id": "b1", "text": "Buy", "microtext": "cancel anytime",
          "onTap": {"type": "purchase", "productId": "pro_year"}, "animation": {"delay": 100}},
         {"type": "icon", "id": "i1", "name": "star", "style": {"cornerRadius": {"topLeft": 4, "bottomRight": 2}}},
         {"type": "rating", "id": "r1", "value": 4.5, "max": 5},
         {"type": "productSelector", "id": "ps", "productIds": ["a", "b"], "itemTemplate": {"type": "product", "productId": "a"}},
         {"type": "carousel", "id": "c1"},
         {"id": "nt"},
         "oops"]},
     "pages": [{"id": "p1", "root": {"type": "text", "text": "x"}}, {"id": "", "root": {"type": "stack"}},
               {"id": "p2", "name": "Two", "root": {"type": "stack", "id": "s2"}}],
     "translations": {"de": {"t1": {"text": "Hol dir Premium"}}}}
  """

  /**
   * decodeTree takes an already parsed element, so the text goes through Json.parseToJsonElement
   * first.
   */
  private fun decode(json: String) = PaywallJsonUtils.decodeTree(Json.parseToJsonElement(json))

  @Test
  fun decodesAndNormalizesTree() {
    val tree = decode(treeJson)
    // The input declares version 1, yet the decoded tree reports 2, the same value the failed
    // decode in treeThatFailsToDecodeGivesEmptyTree gets.
    assertEquals(2, tree.version)
    assertEquals("#5B5BD6", tree.theme.primaryColor)
    // Translations are keyed by locale and then by node id, so "de" and "t1" reach the German text
    // of the first text node.
    assertEquals("Hol dir Premium", tree.translations!!["de"]!!["t1"]!!.text)
    val root = tree.root as PaywallStackNode
    assertEquals("horizontal", root.direction)
    assertEquals(PaywallScroll(mode = "paged", autoPageMs = 3000), root.scroll)
    val style = root.style!!
    assertEquals(PaywallSize.fill(), style.width)
    assertEquals(PaywallSize.percent(50.0), style.height)
    // Padding given as {"top": 4, "left": 6} reads back per side, with the unset right side as 0.
    assertEquals(listOf(4.0, 0.0, 6.0), listOf(style.padding!!.topOrAll, style.padding!!.rightOrAll, style.padding!!.leftOrAll))
    // A bare number for margin becomes the all value, so any side, here the bottom, reads 10;
    // cornerRadius 12 likewise reaches every corner.
    assertEquals(10.0, style.margin!!.bottomOrAll, 0.0)
    assertEquals(12.0, style.cornerRadius!!.bottomLeftRadius, 0.0)
    // A border given only a colour gets width 1.0.
    assertEquals(PaywallBorder(1.0, "#ffffff"), style.border)
    assertEquals(4.0, style.shadow!!.radius, 0.0)

    val children = root.children
    val text = children[0] as PaywallTextNode
    assertEquals(listOf("Go premium", 2), listOf(text.text, text.maxLines))
    // The numeric string "120" becomes a fixed size of 120.0, while the unrecognized "tall" falls
    // back to hug.
    assertEquals(PaywallSize.fixed(120.0), text.style!!.width)
    assertEquals(PaywallSize.hug(), text.style!!.height)
    val button = children[1] as PaywallButtonNode
    assertEquals(PaywallAction("purchase", productId = "pro_year"), button.onTap)
    // An animation that gives only a delay gets type "fade", keeps the delay of 100 and leaves the
    // third field null.
    assertEquals(PaywallAnimation("fade", 100, null), button.animation)
    val corners = (children[2] as PaywallIconNode).style!!.cornerRadius!!
    // The per-corner object sets top left 4 and bottom right 2; the unset top right reads 0.
    assertEquals(listOf(4.0, 0.0, 2.0), listOf(corners.topLeftRadius, corners.topRightRadius, corners.bottomRightRadius))
    assertEquals(4.5, (children[3] as PaywallRatingNode).value, 0.0)
    assertTrue((children[4] as PaywallProductSelectorNode).itemTemplate is PaywallProductNode)
    // An unknown type keeps its id and raw type; no type or no object gives a bare no-op node.
    assertEquals(PaywallNoopNode("c1", "carousel"), children[5])
    assertEquals(PaywallNoopNode("nt"), children[6])
    assertEquals(PaywallNoopNode(), children[7])

    // The page with an empty id goes; a page root that is no stack becomes the default stack.
    assertEquals(listOf("p1", "p2"), tree.pages!!.map { it.id })
    // Page p1's root is a text node, so it is replaced by the default stack: id "root", crossAlign
    // "stretch", spacing 12, padding 20 on all sides and the theme background.
    val defaultRoot = tree.pages!![0].root as PaywallStackNode
    assertEquals(listOf("root", "stretch", 12.0), listOf(defaultRoot.id, defaultRoot.crossAlign, defaultRoot.spacing))
    assertEquals(20.0, defaultRoot.style!!.padding!!.all!!, 0.0)
    assertEquals(true, defaultRoot.style!!.useThemeBackground)
    assertEquals("s2", (tree.pages!![1].root as PaywallStackNode).id)
  }

  @Test
  fun encodedTreeDecodesToTheSameTree() {
    val decoded = decode(treeJson)
    // A node read without a type is written back as "noop", so those two are left out here.
    val root = decoded.root as PaywallStackNode
    // Keeps the carousel node, whose unknownType is "carousel", and drops the two no-op nodes that
    // had no type or were no object.
    val tree = decoded.copy(root = root.copy(children = root.children.filter { it !is PaywallNoopNode || it.unknownType != null }))
    val encoded = Json.encodeToJsonElement(PaywallTree.serializer(), tree)
    val children = encoded.jsonObject["root"]!!.jsonObject["children"].toString()
    // The unknown node is written under its raw type, and the fixed width as the number 120.0
    // instead of the original string.
    assertTrue(children, children.contains("\"type\":\"carousel\"") && children.contains("\"width\":120.0"))
    // The normalized tree decodes back unchanged, so decodeTree maps its own encoded output to the
    // same value.
    assertEquals(tree, PaywallJsonUtils.decodeTree(encoded))
  }

  @Test
  fun treeThatFailsToDecodeGivesEmptyTree() {
    // "two" is not a number, so the whole tree fails to decode and even the text root is lost.
    val tree = decode("""{"version": "two", "root": {"type": "text"}}""")
    assertEquals(2, tree.version)
    // The empty tree has a stack root with no children and no pages.
    assertEquals(emptyList<PaywallNode>(), (tree.root as PaywallStackNode).children)
    assertNull(tree.pages)
  }

  private val responseJson = """
    {"identifier": "onboarding", "versionNumber": 3, "experiment": {"id": "e1", "name": "price", "variant": "B"},
     "document": {"layout": "hero-image",
       "theme": {"primaryColor": "#ff0000", "backgroundType": "gradient", "backgroundGradient": {"from": "#000", "to": "#fff", "angle": 90}},
       "darkTheme": {"background": "#111111"},
       "header": {"title": "Unlock", "heroImageUrl": "https://cdn.test/h.png", "heroImageHeight": 200},
       "features": [{"text": "No ads"}, {"icon": "music", "text": "Offline"}],
       "products": [{"identifier": "pro_year", "label": "Yearly", "highlight": true, "trialDays": 7,
                     "visibility": {"isNewUser": true, "countries": ["US"]}}],
       "cta": {"text": "Start", "shape": "pill", "microtext": "Cancel anytime"},
       "footer": {"termsUrl": "https://cdn.test/t"}, "visibility": {"closeButton": false},
       "tabs": {"tabs": [{"id": "t", "label": "Yearly", "productIds": ["pro_year"]}]},
       "freeTrialToggle": {"defaultOn": false, "onProductId": "pro_year"},
       "urgency": {"kind": "limited", "deadline": "2030-01-01T00:00:00Z", "text": "Ends soon"},
       "socialProof": {"rating": {"stars": 4.8, "count": 12000, "label": "ratings"}, "testimonials": [{"quote": "Great", "rating": 5}]},
       "pages": [{"id": "p1", "header": {"title": "Page one"}, "themeOverride": {"primaryColor": "#00ff00"}}],
       "translations": {"de": {"cta": {"text": "Los"}}}}}
  """

  @Test
  fun decodesResponseWithDocumentAndCacheEntry() {
    val response = Json.decodeFromString(PaywallResponse.serializer(), responseJson)
    // The absent versionId reads as an empty string.
    assertEquals(listOf("onboarding", "", 3, "B"), listOf(response.identifier, response.versionId, response.versionNumber, response.experiment!!.variant))
    val doc = response.document
    assertEquals("hero-image", doc.layout)
    assertEquals(PaywallGradient("#000", "#fff", 90.0), doc.theme.backgroundGradient)
    assertEquals(listOf("https://cdn.test/h.png", 200.0), listOf(doc.header.heroImageUrl, doc.header.heroImageHeight))
    // The first feature has no icon and gets "check"; the second keeps "music".
    assertEquals(listOf("check", "music"), doc.features.map { it.icon })
    val product = doc.products.single()
    assertEquals(listOf(true, 7, true, listOf("US")), listOf(product.highlight, product.trialDays, product.visibility!!.isNewUser, product.visibility!!.countries))
    assertEquals(PaywallCta("Start", "pill", "Cancel anytime"), doc.cta)
    // The rating count 12000 reads as a Long, and the testimonial rating 5 as the Double 5.0.
    assertEquals(listOf(false, false, "limited", 12000L, 5.0), listOf(doc.visibility!!.closeButton, doc.freeTrialToggle!!.defaultOn,
      doc.urgency!!.kind, doc.socialProof!!.rating!!.count, doc.socialProof!!.testimonials!![0].rating))
    assertEquals(listOf("pro_year"), doc.tabs!!.tabs[0].productIds)
    assertEquals(PaywallHeader("Page one"), doc.pages!![0].header)
    assertEquals("Los", doc.translations!!["de"]!!.cta!!.text)
    // The dark theme overrides only what it sets.
    val dark = doc.darkTheme!!.applyTo(doc.theme)
    // The dark background #111111 replaces the light one, while primaryColor #ff0000 and
    // backgroundType "gradient" come from the light theme.
    assertEquals(listOf("#111111", "#ff0000", "gradient"), listOf(dark.background, dark.primaryColor, dark.backgroundType))

    // The entry holds a project key, the identifier, a fetch time in epoch milliseconds and the
    // response; encoding it to a string and decoding again gives an equal entry.
    val entry = PaywallCacheEntry("project", "onboarding", 1_700_000_000_000, response)
    val stored = Json.encodeToString(PaywallCacheEntry.serializer(), entry)
    assertEquals(entry, Json.decodeFromString(PaywallCacheEntry.serializer(), stored))
  }

  @Test
  fun responseAndCacheEntryRequireTheirFields() {
    val noDocument = """{"identifier": "onboarding", "versionNumber": 3}"""
    val noResponse = """{"projectKey": "p", "identifier": "onboarding", "fetchedAt": 1}"""
    // Each pair lacks the one field its serializer requires: the response has no document, and the
    // cache entry has no response.
    for ((serializer, json) in listOf(PaywallResponse.serializer() to noDocument, PaywallCacheEntry.serializer() to noResponse)) {
      try {
        Json.decodeFromString(serializer, json)
        // AssertionError is not a SerializationException, so it escapes the catch and fails the
        // test when decoding wrongly succeeds.
        throw AssertionError("decoded without a required field: $json")
      } catch (expected: SerializationException) {
        assertTrue(expected.message, expected.message!!.contains(if (json == noDocument) "document" else "response"))
      }
    }
  }
}
