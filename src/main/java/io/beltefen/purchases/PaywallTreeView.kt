/*
 * Renders a node-tree paywall with Compose. PaywallTreeView resolves the theme, translations and
 * pager, then builds a PaywallScope that every node renders against. PaywallNodeView filters each
 * node by its visibility rule and applies button defaults and the enter animation. styleModifier,
 * resolveModifier, renderStyle and renderNodeWithModifiers build a node's box, tap handling,
 * background layers and content. StackView, PagedStack, ProductSelectorView, ProductView and
 * TimerView draw the container, product and timer types. The selected product id is a single
 * MutableState shared through the scope: product taps and the selector write it, and purchase
 * actions that lack a product id read it. Taps go through scope.dispatch, which moves the pager
 * for page actions and forwards everything else to onAction.
 */
package io.beltefen.purchases

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.PaywallBackground
import unnamed.PaywallRenderer
import unnamed.fontWeightFromTheme
import unnamed.gradientBrush
import unnamed.ProductVisibilityContext

/**
 * What every node of one tree renders against: the (dark- and page-resolved) theme, the tree's
 * products and variables, the translations for the locale, the viewer's eligibility, the selected
 * product, the product an item template shows, and where taps go.
 */
internal data class PaywallScope(
    val theme: PaywallTheme,
    val products: List<PaywallProduct>,
    val variables: Map<String, Any?>,
    val translations: Map<String, PaywallTreeTranslationEntry>?,
    val locale: String?,
    val eligibility: ProductVisibilityContext?,
    val isSubscribed: Boolean?,
    val selectedProductId: MutableState<String?>,
    val product: PaywallProduct?,
    val dispatch: (PaywallAction) -> Unit,
)

/**
 * Renders a node-tree (v2) paywall: the root stack, or the pages in a pager. Taps reach onAction as
 * PaywallActions; a purchase without a product id takes the product shown or selected, and the
 * page actions (nextPage, previousPage, goToPage) move the pager here.
 */
@Composable
fun PaywallTreeView(
    tree: PaywallTree,
    onAction: (PaywallAction) -> Unit,
    modifier: Modifier = Modifier,
    locale: String? = null,
    eligibility: ProductVisibilityContext? = null,
    isSubscribed: Boolean? = null,
    darkMode: Boolean = false,
) {
    /**
     * In dark mode, darkTheme is merged over the base theme. In light mode, or when there is no
     * darkTheme, the base theme is used as it is.
     */
    val theme = if (darkMode) tree.darkTheme?.applyTo(tree.theme) ?: tree.theme else tree.theme
    // Exact locale first, then its language.
    val translations = locale?.let { tree.translations?.get(it) ?: tree.translations?.get(it.substringBefore('-')) }
    /**
     * Keyed on the tree, so a new tree starts with no selection; a product selector's effect then
     * picks a default.
     */
    val selected = remember(tree) { mutableStateOf<String?>(null) }
    val pages = tree.pages.orEmpty()
    /**
     * The count is at least 1 so the pager state stays valid with no pages; in that case the pager
     * is never drawn.
     */
    val pagerState = rememberPagerState { pages.size.coerceAtLeast(1) }
    val coroutines = rememberCoroutineScope()
    /**
     * Page actions are handled here and never reach onAction. A goToPage whose pageId matches no
     * page does nothing. A purchase without a productId takes the current selection, which may
     * still be null.
     */
    val dispatch: (PaywallAction) -> Unit = { action ->
        when (action.type) {
            "nextPage" -> coroutines.launch { ScrollToNextPage(pagerState, pages.map { it.root })() }
            "previousPage" -> coroutines.launch { ScrollToPreviousPage(pagerState)() }
            "goToPage" -> pages.indexOfFirst { it.id == action.pageId }.takeIf { it >= 0 }
                ?.let { coroutines.launch { ScrollToPage(pagerState, it)() } }
            "purchase" -> onAction(if (action.productId == null) action.copy(productId = selected.value) else action)
            else -> onAction(action)
        }
    }
    /**
     * product is null at the root. Only product cards and item templates set it, so product tokens
     * are filled only inside them.
     */
    val scope = PaywallScope(theme, tree.products, tree.variables.orEmpty(), translations, locale, eligibility, isSubscribed, selected, null, dispatch)
    /**
     * The tree background passes near-black as the fallback to the colour parser, for a missing or
     * unparseable theme background.
     */
    Box(modifier.fillMaxSize().background(scope.color(theme.background, Color(0xFF0A0A0A)))) {
        // With no pages, tree.root is drawn. Once pages exist, tree.root is not drawn at all.
        if (pages.isEmpty()) {
            PaywallNodeView(tree.root, scope, Modifier.fillMaxSize())
        } else {
            HorizontalPager(pagerState, Modifier.fillMaxSize()) { index ->
                val page = pages[index]
                // A page's themeOverride is merged over the already dark-resolved theme, so a page
                // can override dark-mode values as well.
                val pageScope = page.themeOverride?.let { scope.copy(theme = it.applyTo(theme)) } ?: scope
                PaywallNodeView(page.root, pageScope, Modifier.fillMaxSize())
            }
        }
    }
}

/** A node that its visibleIf rule shows, with its enter animation; custom and unknown nodes draw nothing. */
@Composable
internal fun PaywallNodeView(node: PaywallNode, scope: PaywallScope, modifier: Modifier = Modifier) {
    // Noop and custom nodes draw nothing. A node whose visibleIf rule fails is skipped together
    // with its whole subtree.
    if (node is PaywallNoopNode || node is PaywallCustomNode || !scope.isVisible(node.visibleIf)) return
    // Button defaults are applied before rendering, so theme values fill only the gaps in the
    // node's own style.
    RenderAnimatedNode(modifier, withDefaults(node, scope.theme), scope).renderAnimated(animationModifier(node.animation))
}

/**
 * All conditions must pass: product-visibility fields, then subscription state, then locales. A
 * null rule shows the node.
 */
internal fun PaywallScope.isVisible(rule: PaywallVisibilityRule?): Boolean {
    if (rule == null) return true
    // The rule is wrapped in a throwaway PaywallProduct so that the product eligibility check can
    // be reused for nodes.
    if (!PaywallRenderer.isVisibleFor(PaywallProduct(visibility = rule.toProductVisibility()), eligibility)) return false
    // This rejects only when both the rule and the viewer's subscription state are known and
    // differ; an unknown state passes.
    if (rule.isSubscribed != null && isSubscribed != null && rule.isSubscribed != isSubscribed) return false
    // An absent or empty locale list passes, and so does an unknown viewer locale on the next
    // line.
    val locales = rule.locales?.takeIf { it.isNotEmpty() } ?: return true
    val lang = locale ?: return true
    // The match ignores case and accepts the full tag or its language. For example, rule "pt"
    // matches locale "pt-BR", but rule "pt-BR" does not match plain "pt".
    return locales.any { it.equals(lang, true) || it.equals(lang.substringBefore('-'), true) }
}

/**
 * Every colour in this file goes through the renderer's parser with an explicit fallback for unset
 * or bad values.
 */
internal fun PaywallScope.color(value: String?, fallback: Color): Color = PaywallRenderer.parseColor(value, fallback)

/** A node's text: its translation for the locale, then the variables and the shown product filled in. */
internal fun PaywallScope.text(id: String, text: String, pick: (PaywallTreeTranslationEntry) -> String? = { it.text }): String =
    fill(translations?.get(id)?.let(pick) ?: text)

/**
 * With a product in scope, a "product" map is added to the variables. Because map plus pair
 * replaces the key, any variable named product is shadowed by it.
 */
internal fun PaywallScope.fill(raw: String): String {
    val tokens = product?.let { p ->
        variables + ("product" to mapOf("identifier" to p.identifier, "label" to p.label, "sublabel" to p.sublabel, "badge" to p.badge, "price" to p.price, "trialDays" to p.trialDays))
    } ?: variables
    // Translation has already been chosen by text(), so the tokens are filled into the translated
    // string.
    return PaywallRenderer.fillTemplate(raw, tokens)
}

/** Buttons take the theme's look where their style says nothing. */
private fun withDefaults(node: PaywallNode, theme: PaywallTheme): PaywallNode {
    // A node without a style gets an empty one, so buttons still receive every default.
    val style = node.style ?: PaywallStyle()
    // Only buttons get defaults: primary colour or a fixed purple, button text colour or white,
    // the theme's button radius or 18, padding 16 and bold weight.
    return when (node) {
        is PaywallButtonNode -> node.copy(style = style.copy(
            background = style.background ?: theme.primaryColor ?: "#5B5BD6",
            color = style.color ?: theme.buttonTextColor ?: "#FFFFFF",
            cornerRadius = style.cornerRadius ?: PaywallCorners(all = theme.buttonBorderRadius ?: 18.0),
            padding = style.padding ?: PaywallEdges(all = 16.0),
            fontWeight = style.fontWeight ?: "bold",
        ))
        else -> node
    }
}

/** Every animation fades the node in after its delay; "slide" also moves it up into place. */
@Composable
private fun animationModifier(animation: PaywallAnimation?): Modifier {
    // No animation means no modifier and no remembered Animatable.
    if (animation == null) return Modifier
    // Keyed on the animation, so a changed animation restarts from 0.
    val progress = remember(animation) { Animatable(0f) }
    // The defaults are 320 ms duration and 0 delay. Alpha starts at 0, so the node stays invisible
    // throughout the delay.
    LaunchedEffect(animation) { progress.animateTo(1f, tween(animation.duration ?: 320, animation.delay ?: 0)) }
    return Modifier.graphicsLayer {
        alpha = progress.value
        // The node slides up from 24 dp below its place. For example, at progress 0.5 the offset
        // is 12 dp.
        if (animation.type == "slide") translationY = (1 - progress.value) * 24.dp.toPx()
    }
}

/**
 * Each corner gets its own radius. With no cornerRadius the shape is square, which is also what
 * clip uses when style.clip is set without radii.
 */
private fun PaywallStyle.shape() = cornerRadius?.let {
    RoundedCornerShape(it.topLeftRadius.dp, it.topRightRadius.dp, it.bottomRightRadius.dp, it.bottomLeftRadius.dp)
} ?: RoundedCornerShape(0.dp)

private fun Modifier.sized(size: PaywallSize?, horizontal: Boolean): Modifier = when (size?.kind) {
    // FIXED without px leaves that dimension unconstrained.
    PaywallSize.Kind.FIXED -> size.px?.let { if (horizontal) width(it.dp) else height(it.dp) } ?: this
    PaywallSize.Kind.FILL -> if (horizontal) fillMaxWidth() else fillMaxHeight()
    // percent is on a 0 to 100 scale here; for example, 50 becomes fillMaxWidth(0.5f). A missing
    // percent leaves the modifier unchanged.
    PaywallSize.Kind.PERCENT -> size.percent?.let { (it / 100).toFloat() }?.let { if (horizontal) fillMaxWidth(it) else fillMaxHeight(it) } ?: this
    else -> this
}

/**
 * A null edges value adds no padding.
 */
private fun PaywallEdges?.toPadding(): Modifier =
    this?.let { Modifier.padding(it.leftOrAll.dp, it.topOrAll.dp, it.rightOrAll.dp, it.bottomOrAll.dp) } ?: Modifier

/** The box of a node: margin, size, opacity, corners, border and background colour or gradient. */
internal fun styleModifier(style: PaywallStyle?, scope: PaywallScope): Modifier {
    // Unstyled nodes get an empty modifier, so no size, clip, background or border.
    if (style == null) return Modifier
    val shape = style.shape()
    // The order matters. Margin is applied first, so it lies outside the size, background and
    // border. Padding is added later, in renderNodeWithModifiers, inside all of them.
    var m = style.margin.toPadding()
        .sized(style.width, true).sized(style.height, false)
        .widthIn(style.minWidth?.dp ?: Dp.Unspecified, style.maxWidth?.dp ?: Dp.Unspecified)
        .heightIn(style.minHeight?.dp ?: Dp.Unspecified, style.maxHeight?.dp ?: Dp.Unspecified)
    // Opacity is clamped to 0..1, so for example 1.5 draws fully opaque.
    style.opacity?.let { m = m.alpha(it.toFloat().coerceIn(0f, 1f)) }
    // Clipping happens only with corner radii or an explicit clip, so other nodes let their
    // content draw past their bounds.
    if (style.cornerRadius != null || style.clip == true) m = m.clip(shape)
    val gradient = style.backgroundGradient
    // The theme background is used only when the style opts in and sets no background of its own.
    val background = style.background ?: scope.theme.background.takeIf { style.useThemeBackground == true }
    // A gradient takes precedence over a background colour when both are set.
    m = when {
        gradient != null -> m.background(gradientBrush(gradient, Color.Transparent), shape)
        background != null -> m.background(scope.color(background, Color.Transparent), shape)
        else -> m
    }
    // The border is drawn after the background, in the same shape, and falls back to black when
    // its colour does not parse.
    style.border?.let { m = m.border(it.width.dp, scope.color(it.color, Color.Black), shape) }
    return m
}

/** What a tap on the node does: its onTap action, and for products also selecting the product. */
internal fun resolveModifier(node: PaywallNode, scope: PaywallScope): Modifier {
    val action = node.onTap
    val productId = (node as? PaywallProductNode)?.productId
    // Nodes with neither an action nor a product id get no clickable modifier, so their taps reach
    // an enclosing clickable.
    if (action == null && productId == null) return Modifier
    return Modifier.clickable {
        // The selection is set before dispatching. As a result, the tree-level dispatch, which
        // fills a missing purchase product id from the selection, already sees this product.
        productId?.let { scope.selectedProductId.value = it }
        // A purchase without a product id takes this node's product, then the template's product.
        // If both are null, the tree-level dispatch falls back to the selection.
        action?.let { scope.dispatch(if (it.type == "purchase" && it.productId == null) it.copy(productId = productId ?: scope.product?.identifier) else it) }
    }
}

/**
 * Draws the layers a modifier can't under the content: the theme's background where the style asks
 * for it, and the image, or the video or Lottie poster standing in for the player. Hands the
 * content its modifier.
 */
@Composable
internal fun renderStyle(style: PaywallStyle?, scope: PaywallScope, modifier: Modifier, content: @Composable (Modifier) -> Unit) {
    val image = style?.backgroundImage
    val layer = image?.url ?: style?.backgroundVideo?.posterUrl ?: style?.backgroundLottie?.posterUrl
    val themed = style?.useThemeBackground == true
    // With no layer and no themed background there is no wrapping Box, and the content receives
    // the caller's modifier directly.
    if (layer == null && !themed) {
        content(modifier)
        return
    }
    // propagateMinConstraints passes the box's minimum size to the content, while the layers use
    // matchParentSize so they never enlarge the box.
    Box(modifier, propagateMinConstraints = true) {
        // The themed background is drawn first, underneath any image.
        if (themed) Box(Modifier.matchParentSize()) { PaywallBackground(scope.theme, scope.color(scope.theme.background, Color(0xFF0A0A0A))) }
        if (layer != null) {
            // Opacity and "contain" come only from backgroundImage. Video and Lottie posters are
            // always cropped at full opacity.
            AsyncImage(
                model = layer,
                contentDescription = null,
                modifier = Modifier.matchParentSize().alpha((image?.opacity ?: 1.0).toFloat().coerceIn(0f, 1f)),
                contentScale = if (image?.size == "contain") ContentScale.Fit else ContentScale.Crop,
            )
            (image?.overlay ?: style?.backgroundVideo?.overlay ?: style?.backgroundLottie?.overlay)
                ?.let { Box(Modifier.matchParentSize().background(scope.color(it, Color.Transparent))) }
        }
        // The content gets an empty modifier because the caller's modifier already sits on the
        // Box.
        content(Modifier)
    }
}

/**
 * Colour falls back from style.color to the theme text colour to near-white, and size falls back
 * from style.fontSize to the type's default. A style font weight that fontWeightFromTheme resolves
 * beats the weight argument. "right" and "end" both align to the end.
 */
private fun textStyle(style: PaywallStyle?, scope: PaywallScope, size: Double, weight: FontWeight? = null) = TextStyle(
    color = scope.color(style?.color, scope.color(scope.theme.textColor, Color(0xFFFAFAFA))),
    fontSize = (style?.fontSize ?: size).sp,
    fontWeight = fontWeightFromTheme(style?.fontWeight) ?: weight,
    textAlign = when (style?.textAlign) {
        "center" -> TextAlign.Center
        "right", "end" -> TextAlign.End
        else -> TextAlign.Start
    },
)

/** The node's own content, inside its box: tap handling, then padding, then what the type draws. */
@Composable
internal fun renderNodeWithModifiers(node: PaywallNode, scope: PaywallScope, contentModifier: Modifier, innerModifier: Modifier) {
    val style = node.style
    // Padding comes last in the chain, so it sits inside the tap area and any box modifiers passed
    // in.
    val modifier = contentModifier.then(innerModifier).then(style?.padding.toPadding())
    // The accent is the theme's primary colour, with a fixed purple fallback; icons, stars and
    // selection use it.
    val accent = scope.color(scope.theme.primaryColor, Color(0xFF5B5BD6))
    when (node) {
        is PaywallStackNode -> StackView(node, scope, modifier)
        is PaywallTextNode -> Text(
            scope.text(node.id, node.text), modifier, style = textStyle(style, scope, 16.0),
            maxLines = node.maxLines ?: Int.MAX_VALUE, overflow = TextOverflow.Ellipsis,
        )
        is PaywallButtonNode -> Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
            // Button text is always centred, whatever textAlign the style gives.
            val textStyle = textStyle(style, scope, 16.0).copy(textAlign = TextAlign.Center)
            Text(scope.text(node.id, node.text), style = textStyle)
            // The microtext is translated through the entry's microtext field under the button's
            // own id, and drawn smaller, non-bold and slightly faded.
            node.microtext?.let { Text(scope.text(node.id, it) { e -> e.microtext }, Modifier.alpha(0.8f), style = textStyle.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal)) }
        }
        is PaywallIconNode -> Icon(PaywallRenderer.actionIcon(node.name), null, modifier.size((style?.fontSize ?: 24.0).dp), tint = scope.color(style?.color, accent))
        is PaywallRatingNode -> Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            // max defaults to 5 stars.
            Text(stars(node.value, node.max ?: 5), color = scope.color(style?.color, accent), fontSize = (style?.fontSize ?: 16.0).sp)
            node.label?.let { Text(" " + scope.text(node.id, it) { e -> e.label }, style = textStyle(style, scope, 13.0)) }
        }
        is PaywallImageNode -> AsyncImage(node.url, null, modifier, contentScale = ContentScale.Crop)
        is PaywallVideoNode -> node.posterUrl?.let { AsyncImage(it, null, modifier, contentScale = ContentScale.Crop) }
        is PaywallLottieNode -> node.posterUrl?.let { AsyncImage(it, null, modifier, contentScale = ContentScale.Fit) }
        is PaywallProductNode -> scope.products.firstOrNull { it.identifier == node.productId }
            ?.takeIf { PaywallRenderer.isVisibleFor(it, scope.eligibility) }
            ?.let { ProductView(it, scope, modifier, selected = scope.selectedProductId.value == it.identifier) }
        is PaywallProductSelectorNode -> ProductSelectorView(node, scope, modifier)
        is PaywallTimerNode -> TimerView(node, scope, modifier)
        is PaywallSpacerNode -> Spacer(modifier)
        is PaywallDividerNode -> HorizontalDivider(modifier, thickness = 1.dp, color = scope.color(style?.color, scope.color(scope.theme.textColor, Color(0xFFFAFAFA)).copy(alpha = 0.15f)))
        is PaywallTestimonialNode -> Column(modifier) {
            // A testimonial rating is always drawn out of 5.
            node.rating?.let { Text(stars(it, 5), color = accent, fontSize = 13.sp) }
            Text("“${scope.text(node.id, node.quote)}”", style = textStyle(style, scope, 14.0, FontWeight.Medium))
            // The author name is shown as given, without translation or template filling.
            node.author?.let { Text("— $it", Modifier.padding(top = 6.dp).alpha(0.6f), style = textStyle(style, scope, 12.0)) }
        }
        else -> Unit
    }
}

/** Full stars, a half star from .5 up, the rest empty. */
private fun stars(value: Double, max: Int): String {
    // For example, value 3.7 with max 5 gives 3 full, 1 half and 1 empty star. Values above max
    // clamp to all full, and negative values give all empty.
    val full = value.toInt().coerceIn(0, max)
    // No half star is added once the full stars already reach max.
    val half = if (full < max && value - full >= 0.5) 1 else 0
    return "★".repeat(full) + "⯨".repeat(half) + "☆".repeat(max - full - half)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StackView(node: PaywallStackNode, scope: PaywallScope, modifier: Modifier) {
    // Missing spacing means children touch.
    val spacing = (node.spacing ?: 0.0).dp
    val horizontal = node.direction == "horizontal"
    val scroll = node.scroll
    // Paged mode replaces the whole layout below.
    if (scroll?.mode == "paged") {
        PagedStack(node, scope, modifier, horizontal)
        return
    }
    // This mapping is used only for horizontal stacks, since its center and end alignments are
    // horizontal. The Space* arrangements ignore spacing.
    val main = when (node.mainAlign) {
        "center" -> Arrangement.spacedBy(spacing, Alignment.CenterHorizontally)
        "end" -> Arrangement.spacedBy(spacing, Alignment.End)
        "spaceBetween" -> Arrangement.SpaceBetween
        "spaceAround" -> Arrangement.SpaceAround
        "spaceEvenly" -> Arrangement.SpaceEvenly
        else -> Arrangement.spacedBy(spacing)
    }
    // Only mode "normal" scrolls. A missing scroll or any other mode leaves the stack
    // unscrollable.
    val scrolled = when {
        scroll?.mode != "normal" -> modifier
        horizontal -> modifier.horizontalScroll(rememberScrollState())
        else -> modifier.verticalScroll(rememberScrollState())
    }
    if (horizontal) {
        val cross = when (node.crossAlign) {
            "center" -> Alignment.CenterVertically
            "end" -> Alignment.Bottom
            else -> Alignment.Top
        }
        // With wrap, children get no grow weight and crossAlign is not applied. Wrapped lines are
        // spaced by the same spacing.
        if (node.wrap == true) {
            FlowRow(scrolled, horizontalArrangement = main, verticalArrangement = Arrangement.spacedBy(spacing)) {
                node.children.forEach { PaywallNodeView(it, scope) }
            }
        } else {
            Row(scrolled, horizontalArrangement = main, verticalAlignment = cross) {
                // grow becomes a weight, so growing children split the leftover width in
                // proportion.
                node.children.forEach { child -> PaywallNodeView(child, scope, child.style?.grow?.let { Modifier.weight(it.toFloat()) } ?: Modifier) }
            }
        }
    } else {
        val cross = when (node.crossAlign) {
            "center" -> Alignment.CenterHorizontally
            "end" -> Alignment.End
            else -> Alignment.Start
        }
        // This is the same mapping as main, but with vertical alignments for a column.
        val vertical = when (node.mainAlign) {
            "center" -> Arrangement.spacedBy(spacing, Alignment.CenterVertically)
            "end" -> Arrangement.spacedBy(spacing, Alignment.Bottom)
            "spaceBetween" -> Arrangement.SpaceBetween
            "spaceAround" -> Arrangement.SpaceAround
            "spaceEvenly" -> Arrangement.SpaceEvenly
            else -> Arrangement.spacedBy(spacing)
        }
        Column(scrolled, verticalArrangement = vertical, horizontalAlignment = cross) {
            node.children.forEach { child ->
                val stretch = if (node.crossAlign == "stretch") Modifier.fillMaxWidth() else Modifier
                // With "stretch", every child fills the width, and grow adds a weight on top of
                // that.
                PaywallNodeView(child, scope, child.style?.grow?.let { stretch.weight(it.toFloat()) } ?: stretch)
            }
        }
    }
}

/** A stack whose children are pages: swiped, paged on a timer (back to the first after the last) and shown as dots. */
@Composable
private fun PagedStack(node: PaywallStackNode, scope: PaywallScope, modifier: Modifier, horizontal: Boolean) {
    // Pages are filtered by the same tests PaywallNodeView applies, so the page count and the dots
    // match what is actually drawn.
    val pages = node.children.filter { it !is PaywallNoopNode && it !is PaywallCustomNode && scope.isVisible(it.visibleIf) }
    if (pages.isEmpty()) return
    val pagerState = rememberPagerState { pages.size }
    val autoPageMs = node.scroll?.autoPageMs
    // The loop restarts when the interval or the page count changes.
    LaunchedEffect(autoPageMs, pages.size) {
        // There is no auto-paging with a missing or non-positive interval, or with fewer than two
        // pages.
        if (autoPageMs == null || autoPageMs <= 0 || pages.size < 2) return@LaunchedEffect
        while (true) {
            delay(autoPageMs.toLong())
            // The last page wraps back to the first; for example, with 3 pages the order is 0, 1,
            // 2, 0.
            if (pagerState.currentPage == pages.lastIndex) ScrollToPage(pagerState, 0)() else ScrollToNextPage(pagerState, pages)()
        }
    }
    val spacing = (node.spacing ?: 0.0).dp
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        if (horizontal) {
            HorizontalPager(pagerState, Modifier.fillMaxWidth(), pageSpacing = spacing) { PaywallNodeView(pages[it], scope) }
        } else {
            VerticalPager(pagerState, Modifier.fillMaxWidth(), pageSpacing = spacing) { PaywallNodeView(pages[it], scope) }
        }
        // The dots appear only when indicator is true. The current page's dot is full accent and
        // the others are at 30% alpha.
        if (node.scroll?.indicator == true) {
            val accent = scope.color(scope.theme.primaryColor, Color(0xFF5B5BD6))
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                pages.indices.forEach { i ->
                    Box(Modifier.size(6.dp).clip(RoundedCornerShape(3.dp)).background(if (i == pagerState.currentPage) accent else accent.copy(alpha = 0.3f)))
                }
            }
        }
    }
}

/** The products the selector lists and the viewer may see, each from the item template or as a card; one is selected. */
@Composable
private fun ProductSelectorView(node: PaywallProductSelectorNode, scope: PaywallScope, modifier: Modifier) {
    // The order of productIds is kept and unknown ids are dropped. Without productIds, all tree
    // products are listed. Products the viewer is not eligible for are then removed.
    val products = (node.productIds?.mapNotNull { id -> scope.products.firstOrNull { it.identifier == id } } ?: scope.products)
        .filter { PaywallRenderer.isVisibleFor(it, scope.eligibility) }
    // This delegates to the shared scope state, so a selection here changes the tree-wide
    // selection used by purchases.
    var selected by scope.selectedProductId
    // A selection that is still listed is kept. Otherwise the effect picks defaultProductId if
    // listed, else the first highlighted product, else the first product, or null when the list is
    // empty.
    LaunchedEffect(products) {
        if (products.none { it.identifier == selected }) {
            selected = products.firstOrNull { it.identifier == node.defaultProductId }?.identifier
                ?: (products.firstOrNull { it.highlight } ?: products.firstOrNull())?.identifier
        }
    }
    val item: @Composable (PaywallProduct, Modifier) -> Unit = { product, itemModifier ->
        val isSelected = selected == product.identifier
        val template = node.itemTemplate
        if (template == null) {
            // Without a template, each product is drawn as a standard card, and a tap selects it.
            ProductView(product, scope, itemModifier.clickable { selected = product.identifier }, isSelected)
        } else {
            val accent = scope.color(scope.theme.primaryColor, Color(0xFF5B5BD6))
            val shape = template.style?.shape() ?: RoundedCornerShape(0.dp)
            // A template item is clipped to the template's shape and gets a 2 dp accent border
            // when selected. The border stays transparent otherwise, so the layout does not shift.
            Box(itemModifier.clip(shape).border(2.dp, if (isSelected) accent else Color.Transparent, shape).clickable { selected = product.identifier }) {
                // Putting the product in scope lets the template's text fill product tokens, and
                // lets purchase taps inside it resolve to this product.
                PaywallNodeView(template, scope.copy(product = product))
            }
        }
    }
    if (node.layout == "horizontal") {
        // In the horizontal layout each item gets equal weight, so the products share the row
        // width evenly.
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) { products.forEach { item(it, Modifier.weight(1f)) } }
    } else {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) { products.forEach { item(it, Modifier.fillMaxWidth()) } }
    }
}

/** A product card: badge, label, sublabel, trial and price, in the theme's card look with the accent when selected. */
@Composable
private fun ProductView(product: PaywallProduct, scope: PaywallScope, modifier: Modifier, selected: Boolean) {
    val theme = scope.theme
    val accent = scope.color(theme.primaryColor, Color(0xFF5B5BD6))
    val textColor = scope.color(theme.textColor, Color(0xFFFAFAFA))
    // The card corner radius defaults to 20.
    val shape = RoundedCornerShape((theme.cardBorderRadius ?: 20.0).dp)
    // A selected card gets a 12% accent tint and an accent border. Unselected cards keep a
    // transparent border of the same width, so selection does not change their size.
    val box = modifier.clip(shape)
        .background(if (selected) accent.copy(alpha = 0.12f) else scope.color(theme.cardBackground, Color(0xFF171717)))
        .border(1.5.dp, if (selected) accent else Color.Transparent, shape)
        .padding(16.dp)
    // The product is in scope, so its own texts can use product tokens.
    val itemScope = scope.copy(product = product)
    Row(box, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The badge is uppercased after filling, so the filled values are uppercased too.
            product.badge?.let { Text(itemScope.fill(it).uppercase(), color = accent, fontSize = 10.sp, fontWeight = FontWeight.Black) }
            Text(itemScope.fill(product.label), color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            product.sublabel?.let { Text(itemScope.fill(it), color = textColor.copy(alpha = 0.6f), fontSize = 13.sp) }
            // The trial line appears only for a positive number of days and uses fixed English
            // text.
            product.trialDays?.takeIf { it > 0 }?.let { Text("$it-day free trial", color = accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
        }
        product.price?.let { Text(itemScope.fill(it), color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
    }
}

/** Counts down to endsAt, or over durationSec from when it is first shown; hidden at zero if hideOnExpiry. */
@Composable
private fun TimerView(node: PaywallTimerNode, scope: PaywallScope, modifier: Modifier) {
    // The end time is computed once per endsAt and durationSec. durationSec counts from the first
    // composition; for example, 90 gives now plus 90000 ms. A recomposition does not restart it.
    val end = remember(node.endsAt, node.durationSec) {
        // A parseable endsAt takes precedence over durationSec.
        PaywallRenderer.parseTimestamp(node.endsAt) ?: node.durationSec?.let { System.currentTimeMillis() + it * 1000 }
    }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The clock ticks once a second until the end is reached; with no end the loop never runs.
    LaunchedEffect(end) {
        while (end != null && now < end) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    // Without an end, left is 0, so the timer counts as expired.
    val left = (end ?: now) - now
    // When the timer is not hidden, left can go negative after expiry and is passed to
    // formatCountdown as it is.
    if (left <= 0 && node.hideOnExpiry == true) return
    Text(PaywallRenderer.formatCountdown(left), modifier, style = textStyle(node.style, scope, 16.0, FontWeight.Bold))
}
