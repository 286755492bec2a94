/*
 * Renders a server-configured paywall with Jetpack Compose and reports paywall events through
 * `BelteFenClient`. `BelteFenPaywall` uses the first source it has: a `PaywallTree`, then an
 * inline `PaywallDocument`, then a fetch by placement that shows a cached copy before the fresh
 * one. `PaywallContent` localizes the document and picks the dark theme. It owns the selected
 * product, tab, trial-toggle and purchasing state, and passes it down to `StoryPage` and
 * `PaywallFooter` as values and callbacks. The footer's continue button advances the pager until
 * the last page and then hands the selected product id to `onPurchase`.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import io.beltefen.purchases.PaywallAction
import io.beltefen.purchases.PaywallDocument
import io.beltefen.purchases.PaywallJsonUtils
import io.beltefen.purchases.PaywallProduct
import io.beltefen.purchases.PaywallResponse
import io.beltefen.purchases.PaywallTheme
import io.beltefen.purchases.PaywallTree
import io.beltefen.purchases.PaywallTreeView
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The 160dp bottom padding keeps the last section from ending up under the footer, which
 * `PaywallContent` draws over the pages at `BottomCenter`.
 */
@Composable
private fun PaywallScroll(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 160.dp)
    ) { content() }
}

/**
 * Full-screen fallback for when no paywall could be obtained. The Close link is drawn only when
 * the caller supplied `onDismiss`.
 */
@Composable
private fun PaywallError(onDismiss: (() -> Unit)?, modifier: Modifier) {
    Column(
        modifier.fillMaxSize().background(Color(0xFF0A0A0A)).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Couldn't load this offer.", color = Color(0xFFFAFAFA), fontSize = 16.sp)
        if (onDismiss != null) {
            Spacer(Modifier.height(12.dp))
            Text("Close", color = Color(0xFFA3A3A3), fontSize = 14.sp, modifier = Modifier.clickable { onDismiss() })
        }
    }
}

/**
 * Renders a tree-based paywall through `PaywallTreeView` and turns each `PaywallAction` into a
 * caller callback or a tracking call. Tracking happens only when a placement is given.
 */
@Composable
fun BelteFenPaywallTree(
    tree: PaywallTree,
    onPurchase: (productId: String) -> Unit,
    onDismiss: (() -> Unit)? = null,
    locale: String? = null,
    eligibility: ProductVisibilityContext? = null,
    placement: String? = null,
    modifier: Modifier = Modifier,
) {
    // If reading `BelteFenClient.shared` throws, `purchases` is null and every `purchases?.`
    // tracking call below is skipped. `remember` without keys reads it once for as long as this
    // call stays in composition.
    val purchases = remember { runCatching { BelteFenClient.shared }.getOrNull() }
    val darkMode = isSystemInDarkTheme()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on placement, so the shown event fires once per distinct placement rather than on
    // every recomposition.
    LaunchedEffect(placement) {
        if (placement == null) return@LaunchedEffect
        purchases?.trackPaywallShown(placement)
    }
    // Normalization runs again only when a different tree instance is passed in.
    val resolved = remember(tree) { PaywallJsonUtils.normalizeTree(tree) }
    // "restore" and unknown action types do nothing. A "purchase" action with a null product id is
    // still tracked as started, but `onPurchase` is not called.
    val onAction: (PaywallAction) -> Unit = { action ->
        when (action.type) {
            "purchase" -> {
                val productId = action.productId
                // Tracking is launched in the composition's coroutine scope and is not awaited, so
                // `onPurchase` is called right away.
                if (placement != null) scope.launch { purchases?.trackPurchaseStarted(placement) }
                productId?.let { onPurchase(it) }
            }
            "restore" -> { }
            "dismiss" -> {
                if (placement != null) scope.launch { purchases?.trackDismissed(placement) }
                onDismiss?.invoke()
            }
            "url" -> action.url?.let { raw -> openUrl(context, raw) }
            "event" -> {
                val name = action.name
                // Custom events need both an event name and a placement; if either is null the
                // action is dropped.
                if (name != null && placement != null) scope.launch { purchases?.trackCustomEvent(placement, name) }
            }
            else -> { }
        }
    }
    PaywallTreeView(resolved, onAction, modifier, locale, eligibility, null, darkMode)
}

@Composable
fun BelteFenPaywall(
    placement: String? = null,
    document: PaywallDocument? = null,
    tree: PaywallTree? = null,
    onPurchase: (productId: String) -> Unit,
    onDismiss: (() -> Unit)? = null,
    variables: Map<String, String>? = null,
    locale: String? = null,
    eligibility: ProductVisibilityContext? = null,
    modifier: Modifier = Modifier,
) {
    // The tree path takes priority over document and placement. Because placement is not
    // forwarded, no events are tracked for a tree passed here.
    if (tree != null) {
        BelteFenPaywallTree(tree, onPurchase, onDismiss, locale, eligibility, modifier = modifier)
        return
    }
    val purchases = remember { runCatching { BelteFenClient.shared }.getOrNull() }
    // All three state holders are keyed on (placement, document), so changing either one resets
    // response, loading and error together. An inline document is wrapped with the placement as
    // identifier, or "inline" when there is no placement.
    var response by remember(placement, document) {
        mutableStateOf(document?.let { PaywallResponse(identifier = placement ?: "inline", document = it) })
    }
    // Loading starts true only when no inline document was given.
    var isLoading by remember(placement, document) { mutableStateOf(document == null && response == null) }
    var error by remember(placement, document) { mutableStateOf(false) }
    LaunchedEffect(placement, document) {
        // Nothing is fetched for an inline document or a missing placement. A client that could
        // not be obtained ends in the error state straight away.
        if (document != null || placement == null) return@LaunchedEffect
        if (purchases == null) {
            isLoading = false
            error = true
            return@LaunchedEffect
        }
        // Show a cached copy first, then replace it with a fresh one
        runCatching { purchases.cachedPaywall(placement) }.getOrNull()?.let { response = it }
        try {
            // A null fetch result keeps whatever cached copy is on screen. For example, a cache
            // hit followed by a null fetch leaves `response` as the cached copy and `error` false.
            // Only when both are missing does `error` become true.
            val fresh = purchases.fetchPaywall(placement)
            if (fresh != null) response = fresh
            error = fresh == null && response == null
        } catch (e: Exception) {
            // With a cached copy already shown, a failed fetch is not surfaced as an error.
            if (response == null) error = true
        } finally {
            // Runs on every path, including exceptions, so the skeleton is never left up after a
            // fetch attempt ends.
            isLoading = false
        }
    }
    // The state is copied into a local `val` so the null checks below can smart-cast it.
    val current = response
    // Keyed on identifier and experiment variant. A fresh response that matches the cached one
    // does not track a second view, but one with a different variant does. For example, cached
    // variant A followed by fetched variant B tracks two views.
    LaunchedEffect(current?.identifier, current?.experiment?.variant) {
        if (current == null) return@LaunchedEffect
        purchases?.trackPaywallShown(current.identifier)
    }
    when {
        // The order matters: once any response exists it wins over loading and error, which is how
        // a cached copy stays visible while the fetch runs. When none of the three cases holds,
        // nothing is drawn.
        isLoading && current == null -> PaywallSkeleton(modifier)
        error && current == null -> PaywallError(onDismiss, modifier)
        current != null -> PaywallContent(current, purchases, onPurchase, onDismiss, variables, locale, eligibility, modifier)
    }
}

/**
 * Owns the interactive state of a document paywall: selected product, tab, trial toggle,
 * purchasing flag and pager position. It feeds that state to the story pages and the footer.
 */
@Composable
private fun PaywallContent(
    response: PaywallResponse,
    purchases: BelteFenClient?,
    onPurchase: (productId: String) -> Unit,
    onDismiss: (() -> Unit)?,
    variables: Map<String, String>?,
    locale: String?,
    eligibility: ProductVisibilityContext?,
    modifier: Modifier,
) {
    val darkMode = isSystemInDarkTheme()
    // Localization runs again only when the response or locale changes, not on every
    // recomposition.
    val baseDocument = remember(response, locale) { PaywallRenderer.localize(response.document, locale) }
    val document = remember(baseDocument, darkMode) {
        // In system dark mode, a document's `darkTheme` is merged onto its base theme via
        // `applyTo`. Without dark mode or without a `darkTheme`, the base document is used
        // unchanged.
        if (darkMode) baseDocument.darkTheme?.let { dark -> baseDocument.copy(theme = dark.applyTo(baseDocument.theme)) } ?: baseDocument else baseDocument
    }

    val pages = document.pages ?: emptyList()
    val hasPages = pages.isNotEmpty()
    // The pager always gets at least one page, so its state is valid even when the document has no
    // pages.
    val pagerState = rememberPagerState(pageCount = { if (hasPages) pages.size else 1 })
    val scope = rememberCoroutineScope()
    // `derivedStateOf` makes readers of `currentPage` recompose only when the page index actually
    // changes.
    val currentPage by remember { derivedStateOf { pagerState.currentPage } }
    // Without pages this is always true. With three pages it becomes true once `currentPage`
    // reaches 2.
    val isLastPage = !hasPages || currentPage >= pages.size - 1

    // Not keyed on the document, so a selection survives document changes. The initial-pick effect
    // below only fills it while it is null.
    var selectedProductId by remember { mutableStateOf<String?>(null) }
    var purchasing by remember { mutableStateOf(false) }
    // The tab index resets to the configured default whenever the tabs config changes. The trial
    // toggle likewise resets when its config changes, and defaults to on when `defaultOn` is
    // absent.
    var selectedTabIndex by remember(document.tabs) { mutableStateOf(document.tabs?.defaultIndex ?: 0) }
    var trialOn by remember(document.freeTrialToggle) { mutableStateOf(document.freeTrialToggle?.defaultOn ?: true) }

    // Eligibility is applied before the tab filter, so a tab only ever lists products the
    // eligibility context allows.
    val tabProducts = remember(document.products, document.tabs, selectedTabIndex, eligibility) {
        PaywallRenderer.filterByTab(
            applyEligibility(document, eligibility).products,
            document.tabs?.tabs?.getOrNull(selectedTabIndex),
        )
    }

    // Pick an initial product once the document is known
    LaunchedEffect(document) {
        // When the current tab yields nothing, all eligible products are used. With a trial
        // toggle, `pickDefaultProduct` decides first. If there is no toggle, or it returns null,
        // the first highlighted product is chosen, else the first product. For example, products
        // [a, b (highlight)] with no toggle select b.
        if (selectedProductId == null) {
            val candidates = tabProducts.ifEmpty { applyEligibility(document, eligibility).products }
            selectedProductId = document.freeTrialToggle?.let { PaywallRenderer.pickDefaultProduct(it, candidates, trialOn) }
                ?: (candidates.firstOrNull { it.highlight } ?: candidates.firstOrNull())?.identifier
        }
    }

    LaunchedEffect(selectedTabIndex) {
        // Only paywalls with tabs re-check the selection on a tab change, including on first
        // composition.
        if (document.tabs == null) return@LaunchedEffect
        // If the previous selection is not in the new tab, the highlighted or first product of
        // that tab is chosen instead. An empty tab clears the selection to null.
        if (tabProducts.none { it.identifier == selectedProductId }) {
            selectedProductId = tabProducts.firstOrNull { it.highlight }?.identifier ?: tabProducts.firstOrNull()?.identifier
        }
    }

    // These are the products the footer accepts for purchase. They combine the current page's
    // overrides, the selected tab and eligibility.
    val visibleProducts = remember(pagerState.currentPage, document, pages, selectedTabIndex, eligibility) {
        PaywallRenderer.visibleProducts(
            document,
            if (hasPages) pages.getOrNull(pagerState.currentPage) else null,
            document.tabs?.tabs?.getOrNull(selectedTabIndex),
            eligibility,
        )
    }

    if (hasPages) {
        // On a page change, a selection the new page does not show is replaced by that page's
        // highlighted or first product. A page with no visible products leaves the selection
        // untouched.
        LaunchedEffect(pagerState.currentPage) {
            if (visibleProducts.isNotEmpty() && visibleProducts.none { it.identifier == selectedProductId }) {
                selectedProductId = visibleProducts.firstOrNull { it.highlight }?.identifier ?: visibleProducts.firstOrNull()?.identifier
            }
        }
    }

    val theme = document.theme
    // Each unparseable or missing theme color falls back to the built-in dark palette.
    val background = PaywallRenderer.parseColor(theme.background, Color(0xFF0A0A0A))
    val textColor = PaywallRenderer.parseColor(theme.textColor, Color(0xFFFAFAFA))
    val accent = PaywallRenderer.parseColor(theme.primaryColor, Color(0xFF5B5BD6))
    val buttonTextColor = PaywallRenderer.parseColor(theme.buttonTextColor, Color.White)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(background)
    ) {
        // Drawn first inside the `Box`, so it sits behind both the pages and the footer.
        PaywallBackground(theme, background)
        // Switching the trial toggle re-picks the product from `visibleProducts`. Whatever
        // `pickDefaultProduct` returns, null included, replaces the current selection.
        val onTrialToggle: (Boolean) -> Unit = { on ->
            trialOn = on
            document.freeTrialToggle?.let { selectedProductId = PaywallRenderer.pickDefaultProduct(it, visibleProducts, on) }
        }
        if (hasPages) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                val pageDocument = remember(document, page) {
                    // Page overrides are merged onto the document once per page index and
                    // document, and eligibility is applied afterwards on each composition.
                    PaywallRenderer.applyPageOverrides(document, pages[page])
                }
                val eligiblePage = applyEligibility(pageDocument, eligibility)
                PaywallScroll {
                    StoryPage(
                        eligiblePage,
                        textColor,
                        accent,
                        background,
                        selectedProductId,
                        variables,
                        selectedTabIndex,
                        trialOn,
                        { selectedProductId = it },
                        { selectedTabIndex = it },
                        onTrialToggle,
                    )
                }
            }
        } else {
            // Without pages, the whole document is shown as a single scrolling story page.
            val eligibleDocument = applyEligibility(document, eligibility)
            PaywallScroll {
                StoryPage(
                    eligibleDocument,
                    textColor,
                    accent,
                    background,
                    selectedProductId,
                    variables,
                    selectedTabIndex,
                    trialOn,
                    { selectedProductId = it },
                    { selectedTabIndex = it },
                    onTrialToggle,
                )
            }
        }
        // The close button shows only when a dismiss callback exists and `visibility.closeButton`
        // is not explicitly false; null counts as shown.
        if (onDismiss != null && document.visibility?.closeButton != false) {
            Text(
                "\u2715",
                color = textColor.copy(alpha = 0.7f),
                fontSize = 22.sp,
                modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).clickable { onDismiss() },
            )
        }
        // A selection that the current page or tab hides counts as no selection, so the CTA is
        // disabled on the last page until a visible product is picked.
        val hasSelection = selectedProductId?.let { id -> visibleProducts.any { it.identifier == id } } ?: false
        PaywallFooter(
            document,
            theme,
            accent,
            textColor,
            buttonTextColor,
            background,
            hasPages,
            isLastPage,
            pages.size,
            currentPage,
            purchasing,
            hasSelection,
            variables,
            Modifier.align(Alignment.BottomCenter),
            onContinue = {
                if (hasPages && !isLastPage) {
                    // Moves to the next page, for example from page 0 to page 1 of three, instead
                    // of purchasing.
                    scope.launch { pagerState.animateScrollToPage(currentPage + 1) }
                } else {
                    val id = selectedProductId
                    // The id is checked against `visibleProducts` again so that a product the
                    // current view hides is never passed to `onPurchase`.
                    if (id != null && visibleProducts.any { it.identifier == id }) {
                        // `purchasing` disables the CTA and swaps its label for a spinner in
                        // `PaywallFooter`.
                        purchasing = true
                        onPurchase(id)
                        purchasing = false
                    }
                }
            },
            onRestore = { },
        )
    }
}

/**
 * Draws the themed backdrop. An "image" background shows a remote image with opacity and an
 * optional color overlay; every other type goes to `DynamicBackground`.
 */
@Composable
internal fun PaywallBackground(theme: PaywallTheme, fallback: Color) {
    if (theme.backgroundType == "image") {
        val image = theme.backgroundImage
        val url = image?.url
        if (image != null && url != null) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha((image.opacity ?: 1.0).toFloat().coerceIn(0f, 1f)),
                contentScale = if (image.size == "contain") ContentScale.Fit else ContentScale.Crop,
            )
            image.overlay?.let { o ->
                Box(Modifier.fillMaxSize().background(PaywallRenderer.parseColor(o)))
            }
        }
        // With an image type but no image or URL, nothing is drawn here, and the caller's solid
        // background color shows through.
        return
    }
    DynamicBackground(theme, fallback)
}

/**
 * Null eligibility returns the same document instance. Otherwise a copy is returned holding only
 * the products `isVisibleFor` accepts.
 */
private fun applyEligibility(document: PaywallDocument, eligibility: ProductVisibilityContext?): PaywallDocument {
    if (eligibility == null) return document
    return document.copy(products = document.products.filter { PaywallRenderer.isVisibleFor(it, eligibility) })
}

/**
 * Lays out one page's body in a fixed order: hero or logo, header, urgency, features, timeline,
 * tabs, products, trial toggle, social proof. `layout` picks between the variants.
 */
@Composable
private fun StoryPage(
    document: PaywallDocument,
    textColor: Color,
    accent: Color,
    background: Color,
    selectedProductId: String?,
    variables: Map<String, String>?,
    selectedTabIndex: Int,
    trialOn: Boolean,
    onSelectProduct: (String) -> Unit,
    onSelectTab: (Int) -> Unit,
    onTrialToggle: (Boolean) -> Unit,
) {
    // Every visible string goes through this helper so that template placeholders are filled from
    // the caller's variables.
    fun tr(text: String): String = PaywallRenderer.fillTemplate(text, variables)

    val theme = document.theme
    val minimal = document.layout == "minimal"
    val heroImage = document.layout == "hero-image"
    val horizontal = document.layout == "horizontal-products"
    val comparisonTable = document.layout == "comparison-table"
    // Minimal and comparison-table layouts never show the feature list; the comparison table uses
    // the features as its rows instead.
    val showFeatures = !minimal && !comparisonTable && document.visibility?.features != false
    // The visibility flags treat null as shown; only an explicit false hides a section.
    val hideProducts = document.visibility?.products == false
    val showSubtitle = document.visibility?.subtitle != false
    val hideSocialProof = document.visibility?.socialProof == false
    // The header is centered unless `align` is exactly "left".
    val alignCenter = document.header.align != "left"
    val cardRadius = (theme.cardBorderRadius ?: 20.0).dp
    val cardColor = PaywallRenderer.parseColor(theme.cardBackground, Color(0xFF171717))
    // Without a theme size, the title is 22sp in the minimal layout and 28sp otherwise.
    val titleSize = (theme.titleSize ?: if (minimal) 22.0 else 28.0).sp
    val titleWeight = fontWeightFromTheme(theme.titleWeight) ?: FontWeight.ExtraBold
    val subtitleSize = (theme.subtitleSize ?: 14.0).sp
    val featureSize = (theme.featureSize ?: 15.0).sp
    // Only the tab filter is applied here, because the caller has already applied eligibility to
    // this document.
    val products = remember(document.products, document.tabs, selectedTabIndex) {
        PaywallRenderer.filterByTab(document.products, document.tabs?.tabs?.getOrNull(selectedTabIndex))
    }

    Column {
        // The hero image appears only in the hero-image layout and only when it has a URL. In that
        // layout the logo is suppressed.
        if (heroImage && document.header.heroImageUrl != null) {
            AsyncImage(
                model = document.header.heroImageUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height((document.header.heroImageHeight ?: 240.0).dp),
                contentScale = ContentScale.Crop,
            )
        }
        Column(Modifier.padding(horizontal = 24.dp, vertical = if (heroImage) 16.dp else 32.dp)) {
            AnimatedSection {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = if (alignCenter) Alignment.CenterHorizontally else Alignment.Start,
                ) {
                    if (!heroImage && document.header.logoUrl != null) {
                        AsyncImage(
                            model = document.header.logoUrl,
                            contentDescription = null,
                            modifier = Modifier.size(56.dp).padding(bottom = 12.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    Text(
                        tr(document.header.title),
                        modifier = Modifier.fillMaxWidth(),
                        color = textColor,
                        fontSize = titleSize,
                        fontWeight = titleWeight,
                        textAlign = if (alignCenter) TextAlign.Center else TextAlign.Start,
                    )
                    if (showSubtitle) {
                        val subtitle = document.header.subtitle
                        if (!subtitle.isNullOrEmpty()) {
                            Text(
                                tr(subtitle),
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                color = textColor.copy(alpha = 0.7f),
                                fontSize = subtitleSize,
                                textAlign = if (alignCenter) TextAlign.Center else TextAlign.Start,
                            )
                        }
                    }
                }
            }
            // An urgency block with neither title nor body is treated as absent.
            val urgency = document.urgency?.takeIf { !it.title.isNullOrEmpty() || !it.body.isNullOrEmpty() }
            if (urgency != null) {
                Spacer(Modifier.height(20.dp))
                AnimatedSection { UrgencyCountdown(urgency, accent, ::tr) }
            }
            if (showFeatures && document.features.isNotEmpty()) {
                Spacer(Modifier.height(28.dp))
                document.features.forEachIndexed { index, feature ->
                    AnimatedSection(index * 50) {
                        Row(
                            Modifier.fillMaxWidth().padding(bottom = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                Modifier.size(30.dp).clip(CircleShape).background(PaywallRenderer.withAlpha(accent, 38)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(PaywallRenderer.featureIcon(feature.icon), contentDescription = null, modifier = Modifier.size(16.dp), tint = accent)
                            }
                            Spacer(Modifier.width(12.dp))
                            Text(tr(feature.text), modifier = Modifier.fillMaxWidth(), color = textColor, fontSize = featureSize)
                        }
                    }
                }
            }
            // A timeline with no steps is skipped.
            val timeline = document.timeline?.takeIf { it.steps.isNotEmpty() }
            if (timeline != null) {
                Spacer(Modifier.height(28.dp))
                AnimatedSection { TimelineBlock(timeline, accent, textColor, ::tr) }
            }
            // The tabs row needs at least two tabs. The product filter still applies the selected
            // tab even when only one is configured.
            val tabs = document.tabs?.takeIf { it.tabs.size >= 2 }
            if (tabs != null) {
                Spacer(Modifier.height(28.dp))
                AnimatedSection { PaywallTabsRow(tabs.tabs, selectedTabIndex, accent, textColor, cardColor, ::tr, onSelectTab) }
            }
            if (!hideProducts && products.isNotEmpty()) {
                // The spacing is tighter when the tabs row sits directly above the products, and
                // it uses the same two-tab threshold.
                Spacer(Modifier.height(if ((document.tabs?.tabs?.size ?: 0) >= 2) 12.dp else 28.dp))
                // A comparison-table layout without features falls through to the vertical list
                // below, because `horizontal` is false for that layout.
                if (comparisonTable && document.features.isNotEmpty()) {
                    AnimatedSection {
                        ComparisonTable(products, document.features, textColor, accent, cardColor, cardRadius, selectedProductId, ::tr, onSelectProduct)
                    }
                } else if (horizontal) {
                    // Horizontal layout gives each compact card equal width through `weight(1f)`,
                    // and the cards do not animate in.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        products.forEach { product ->
                            Box(Modifier.weight(1f)) {
                                ProductCard(
                                    product = product,
                                    theme = theme,
                                    accent = accent,
                                    textColor = textColor,
                                    cornerRadius = cardRadius,
                                    variables = variables,
                                    isSelected = selectedProductId == product.identifier,
                                    compact = true,
                                    onClick = { onSelectProduct(product.identifier) },
                                )
                            }
                        }
                    }
                } else {
                    products.forEachIndexed { index, product ->
                        AnimatedSection(index * 50) {
                            ProductCard(
                                product = product,
                                theme = theme,
                                accent = accent,
                                textColor = textColor,
                                cornerRadius = cardRadius,
                                variables = variables,
                                isSelected = selectedProductId == product.identifier,
                                compact = false,
                                onClick = { onSelectProduct(product.identifier) },
                            )
                        }
                    }
                }
            }
            // The trial toggle row appears whenever the document configures one, in every layout.
            val toggle = document.freeTrialToggle
            if (toggle != null) {
                Spacer(Modifier.height(16.dp))
                AnimatedSection { FreeTrialSwitchRow(toggle, trialOn, accent, textColor, cardColor, ::tr, onTrialToggle) }
            }
            if (!hideSocialProof) {
                val proof = document.socialProof
                if (proof != null) {
                    Spacer(Modifier.height(28.dp))
                    AnimatedSection { SocialProofBlock(proof, textColor, ::tr) }
                }
            }
        }
    }
}

/**
 * Bottom overlay holding the page dots, the CTA button, the microtext and the footer links. The
 * CTA label and enabled state depend on the pager position and selection passed in.
 */
@Composable
private fun PaywallFooter(
    document: PaywallDocument,
    theme: PaywallTheme,
    accent: Color,
    textColor: Color,
    buttonTextColor: Color,
    background: Color,
    hasPages: Boolean,
    isLastPage: Boolean,
    pageCount: Int,
    currentPage: Int,
    purchasing: Boolean,
    hasSelection: Boolean,
    variables: Map<String, String>?,
    modifier: Modifier,
    onContinue: () -> Unit,
    onRestore: () -> Unit,
) {
    fun tr(text: String): String = PaywallRenderer.fillTemplate(text, variables)

    // Over an image background the footer is transparent so the image shows through; otherwise it
    // is painted with the page color to cover scrolled content.
    val imageBackground = theme.backgroundType == "image" && !theme.backgroundImage?.url.isNullOrEmpty()
    val cta = document.cta
    // "pill" uses a radius large enough to round the ends fully. "square" uses 4dp. Anything else
    // takes the theme radius, or 18dp.
    val buttonRadius = when (cta.shape ?: "rounded") {
        "pill" -> 999.dp
        "square" -> 4.dp
        else -> (theme.buttonBorderRadius ?: 18.0).dp
    }
    // When paged, the links appear only on the last page. They are always hidden when
    // `visibility.footer` is explicitly false.
    val showLinks = (if (hasPages) isLastPage else true) && document.visibility?.footer != false
    // On earlier pages the button only advances, so it needs no selection. On the last page, or
    // with no pages at all, a visible selected product is required.
    val enabled = !purchasing && (!isLastPage || hasSelection)
    Column(
        modifier
            .fillMaxWidth()
            .background(if (imageBackground) Color.Transparent else background)
            .padding(horizontal = 24.dp)
            .padding(top = 12.dp, bottom = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (hasPages) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One dot per page; the current page's dot is stretched to 18dp wide and tinted
                // with the accent.
                for (index in 0 until pageCount) {
                    Box(
                        Modifier
                            .padding(horizontal = 3.dp)
                            .height(6.dp)
                            .width(if (index == currentPage) 18.dp else 6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(if (index == currentPage) accent else textColor.copy(alpha = 0.3f))
                    )
                }
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(buttonRadius))
                .background(accent)
                .alpha(if (enabled) 1.0f else 0.6f)
                .clickable(enabled = enabled, onClick = onContinue)
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // While purchasing, a spinner replaces the label, and the button stays disabled
            // through `enabled`.
            if (purchasing) {
                CircularProgressIndicator(Modifier.size(20.dp), color = buttonTextColor)
            } else {
                Text(tr(cta.text), color = buttonTextColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        val note = cta.microtext
        if (!note.isNullOrEmpty()) {
            Text(
                tr(note),
                modifier = Modifier.padding(top = 8.dp),
                color = textColor.copy(alpha = 0.55f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
        if (showLinks) {
            FooterLinks(document, textColor, onRestore)
        }
    }
}

/**
 * Builds restore, terms and privacy links in that order, each only when the document configures
 * it, separated by middle dots. The restore label comes from the document, while "Terms" and
 * "Privacy" are fixed text.
 */
@Composable
private fun FooterLinks(document: PaywallDocument, textColor: Color, onRestore: () -> Unit) {
    val context = LocalContext.current
    val links = buildList<Link> {
        document.footer.restoreText?.let { label ->
            add(Link(label, onRestore))
        }
        document.footer.termsUrl?.let { url ->
            add(Link("Terms") { openUrl(context, url) })
        }
        document.footer.privacyUrl?.let { url ->
            add(Link("Privacy") { openUrl(context, url) })
        }
    }
    // With no links configured, the row and its top padding are left out completely.
    if (links.isEmpty()) return
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(top = 12.dp),
    ) {
        links.forEachIndexed { index, link ->
            if (index > 0) {
                Text("·", color = textColor.copy(alpha = 0.4f), fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp))
            }
            Text(
                link.label,
                color = textColor.copy(alpha = 0.55f),
                fontSize = 11.sp,
                modifier = Modifier.clickable(onClick = link.onClick),
            )
        }
    }
}

/**
 * Pairs a footer label with its click action so the row can be built as one list.
 */
private data class Link(val label: String, val onClick: () -> Unit)

private fun openUrl(context: Context, raw: String) {
    /**
     * `FLAG_ACTIVITY_NEW_TASK` lets the intent start from a context that is not an Activity.
     * `runCatching` swallows failures such as no app being able to handle the URL.
     */
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(raw)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/**
 * Loading placeholder that uses the same background and accent fallbacks as the content and error
 * screens, so switching between them does not flash a different color.
 */
@Composable
private fun PaywallSkeleton(modifier: Modifier) {
    Box(modifier.fillMaxSize().background(Color(0xFF0A0A0A)), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Color(0xFF5B5BD6))
    }
}

/**
 * Maps a theme weight name, case-insensitively, to a Compose `FontWeight`. Numeric strings are
 * clamped to 1..1000, so "700" gives weight 700 and "1200" gives 1000. Unknown text or null
 * returns null, and callers then supply their own default.
 */
internal fun fontWeightFromTheme(weight: String?): FontWeight? {
    val key = weight?.lowercase(Locale.ROOT) ?: return null
    return when (key) {
        "bold" -> FontWeight.Bold
        "semibold" -> FontWeight.SemiBold
        "medium" -> FontWeight.Medium
        "regular", "normal" -> FontWeight.Normal
        "black" -> FontWeight.Black
        else -> weight.toIntOrNull()?.let { FontWeight(it.coerceIn(1, 1000)) }
    }
}

/**
 * One selectable product tile. Selection tints the background with the accent and draws an accent
 * border. Unselected cards keep a transparent 1.5dp border, so the size does not change when
 * selection changes.
 */
@Composable
private fun ProductCard(
    product: PaywallProduct,
    theme: PaywallTheme,
    accent: Color,
    textColor: Color,
    cornerRadius: Dp,
    variables: Map<String, String>?,
    isSelected: Boolean,
    compact: Boolean,
    onClick: () -> Unit,
) {
    fun tr(text: String): String = PaywallRenderer.fillTemplate(text, variables)

    val cardColor = PaywallRenderer.parseColor(theme.cardBackground, Color(0xFF171717))
    val bg = if (isSelected) PaywallRenderer.withAlpha(accent, 31) else cardColor
    val border = if (isSelected) accent else Color.Transparent
    val badgeTextColor = PaywallRenderer.parseColor(theme.buttonTextColor, Color.White)
    val textAlign = if (compact) TextAlign.Center else TextAlign.Start
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = if (compact) 0.dp else 8.dp)
            .clip(RoundedCornerShape(cornerRadius))
            .background(bg)
            .border(1.5.dp, border, RoundedCornerShape(cornerRadius))
            .clickable(onClick = onClick)
            .padding(horizontal = if (compact) 8.dp else 16.dp, vertical = if (compact) 14.dp else 16.dp),
        horizontalAlignment = if (compact) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        val badge = product.badge
        if (!badge.isNullOrEmpty()) {
            Box(
                Modifier
                    .padding(bottom = 6.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(accent)
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            ) {
                // The badge is uppercased after the template is filled, using the root locale so
                // the casing does not depend on the device language.
                Text(tr(badge).uppercase(Locale.ROOT), color = badgeTextColor, fontSize = 9.sp, fontWeight = FontWeight.Black)
            }
        }
        Text(
            tr(product.label),
            color = textColor,
            fontSize = if (compact) 13.sp else 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = textAlign,
        )
        val sublabel = product.sublabel
        if (!sublabel.isNullOrEmpty()) {
            Text(
                tr(sublabel),
                modifier = Modifier.padding(top = 2.dp),
                color = textColor.copy(alpha = 0.6f),
                fontSize = if (compact) 11.sp else 13.sp,
                textAlign = textAlign,
            )
        }
        // Zero or negative trial days show no trial line. The line's wording is fixed and does not
        // go through the template.
        val trialDays = product.trialDays?.takeIf { it > 0 }
        if (trialDays != null) {
            Text(
                "$trialDays-day free trial",
                modifier = Modifier.padding(top = 2.dp),
                color = accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = textAlign,
            )
        }
    }
}

/**
 * Plays a one-time fade-and-rise entry for its content. Visibility starts false and flips true
 * after the first composition, and that change is what triggers the animation. Each section slides
 * up from 10% of its own height; for example, a 200px section starts 20px lower. The optional
 * delay is used for staggering.
 */
@Composable
private fun AnimatedSection(delayMs: Int = 0, content: @Composable () -> Unit) {
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { visible = true }
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(320, delayMs)) + slideInVertically(animationSpec = tween(320, delayMs)) { (it * 0.1f).toInt() },
    ) { content() }
}
