/*
 * Composable blocks for a paywall screen, each drawn from one config object, colours passed in,
 * and a tr function that every config string goes through before display. Most blocks return early
 * and draw nothing when their config has nothing to show. The interactive blocks keep no selection
 * state of their own: they draw from selectedId, checked or selectedIndex given by the caller and
 * report taps through onSelect or onToggle. The testimonial autoplay and the countdown ticker run
 * coroutines in LaunchedEffect, which are cancelled when the block leaves composition or its key
 * changes. PaywallRenderer supplies colours, icons, timestamp parsing and countdown formatting.
 */
package unnamed

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import io.beltefen.purchases.PaywallFeature
import io.beltefen.purchases.PaywallFreeTrialToggle
import io.beltefen.purchases.PaywallProduct
import io.beltefen.purchases.PaywallSocialProof
import io.beltefen.purchases.PaywallTab
import io.beltefen.purchases.PaywallTimeline
import io.beltefen.purchases.PaywallUrgency
import kotlinx.coroutines.delay

/** Social proof: star rating + rotating testimonials + user count. */
@Composable
fun SocialProofBlock(proof: PaywallSocialProof, accent: Color, tr: (String) -> String) {
    // A rating of zero or less counts as no rating at all.
    val rating = proof.rating?.takeIf { it.stars > 0 }
    // Null testimonials become an empty list, and at most five are kept, so the pager and its dot
    // row never have more than five entries.
    val testimonials = (proof.testimonials ?: emptyList()).take(5)
    val userCount = proof.userCountText?.takeIf { it.isNotBlank() }
    // When all three parts are absent, nothing is emitted, not even the spaced column.
    if (rating == null && testimonials.isEmpty() && userCount == null) return

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        rating?.let { r ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StarRow(r.stars, accent)
                // With count 1234 and no label, this gives " · 1,234 reviews", using the default
                // locale's grouping separator. Without a count, the label alone gives " · label",
                // and with neither the tail is empty. The label and the "reviews" fallback are not
                // passed through tr.
                val tail = r.count?.let { " · %,d %s".format(it.toInt(), r.label ?: "reviews") }
                    ?: r.label?.let { " · $it" } ?: ""
                // The stars print with one decimal, so 4.5 with the tail above reads "4.5 · 1,234
                // reviews".
                Text(
                    "%.1f".format(r.stars) + tail,
                    fontSize = 11.sp,
                    color = accent.copy(alpha = 0.7f),
                )
            }
        }
        if (testimonials.isNotEmpty()) {
            // The page count is read through a lambda, so the pager follows the current list size.
            val pager = rememberPagerState(pageCount = { testimonials.size })
            // Autoplay
            LaunchedEffect(testimonials.size) {
                // The effect is keyed on the count, so it restarts when the count changes, and
                // with a single testimonial there is nothing to rotate.
                if (testimonials.size < 2) return@LaunchedEffect
                while (true) {
                    delay(4000)
                    // The next page is computed from currentPage on each pass, so a manual swipe
                    // changes where autoplay continues. On the last of three pages, (2 + 1) % 3 =
                    // 0 wraps back to the first. A swipe does not reset the four-second wait.
                    val next = (pager.currentPage + 1) % testimonials.size
                    pager.animateScrollToPage(next, animationSpec = tween(450))
                }
            }
            HorizontalPager(state = pager, modifier = Modifier.fillMaxWidth()) { index ->
                val t = testimonials[index]
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(accent.copy(alpha = 0.05f))
                        .border(1.dp, accent.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Only the quote is translated. The author name further down is shown as
                    // given.
                    Text(
                        "“${tr(t.quote)}”",
                        fontSize = 12.sp,
                        color = accent.copy(alpha = 0.9f),
                        fontWeight = FontWeight.Medium,
                    )
                    // The footer appears only for an author or a positive rating. An avatar URL
                    // alone does not bring it up.
                    if (!t.author.isNullOrEmpty() || (t.rating ?: 0.0) > 0) {
                        Row(
                            modifier = Modifier.padding(top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Because the avatar lives inside the footer, an avatar without an
                            // author or a rating is never drawn.
                            if (!t.avatarUrl.isNullOrEmpty()) {
                                AsyncImage(
                                    model = t.avatarUrl,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp).clip(CircleShape),
                                )
                            }
                            if (!t.author.isNullOrEmpty()) {
                                Text("— ${t.author}", fontSize = 10.sp, color = accent.copy(alpha = 0.6f))
                            }
                            // The positive-rating test in the same condition guarantees t.rating
                            // is non-null by the time !! runs.
                            if ((t.rating ?: 0.0) > 0) StarRow(t.rating!!, accent, small = true)
                        }
                    }
                }
            }
            // The dots appear only when there is something to page through. The dot at
            // pager.currentPage is drawn brighter and updates as the pager moves.
            if (testimonials.size > 1) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    repeat(testimonials.size) { i ->
                        Box(
                            modifier = Modifier
                                .size(5.dp)
                                .clip(CircleShape)
                                .background(accent.copy(alpha = if (i == pager.currentPage) 0.7f else 0.25f)),
                        )
                    }
                }
            }
        }
        // The user-count text is translated like the other configured strings.
        userCount?.let {
            Text(
                tr(it),
                fontSize = 10.sp,
                color = accent.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Draws exactly five glyphs with at most one half star. For rating 3.6: full = 3, so indices 0–2
 * are full, index 3 is half because 0.6 >= 0.5, and index 4 is empty. Rating 3.4 gives three full
 * stars and two empty ones. Any rating of 5 or more fills all five.
 */
@Composable
private fun StarRow(rating: Double, accent: Color, small: Boolean = false) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // toInt truncates, so 3.9 gives three full stars, and the fraction decides whether the
        // next one is a half.
        val full = rating.toInt()
        for (i in 0 until 5) {
            val isFull = i < full
            // A half star can only be the glyph right after the last full one.
            val isHalf = !isFull && (rating - full >= 0.5) && (i == full)
            Text(
                text = if (isFull) "★" else if (isHalf) "⯨" else "☆",
                fontSize = if (small) 9.sp else 13.sp,
                color = if (isFull || isHalf) accent else accent.copy(alpha = 0.3f),
            )
        }
    }
}

/** Static "here's what happens" timeline. */
@Composable
fun TimelineBlock(timeline: PaywallTimeline, accent: Color, textColor: Color, tr: (String) -> String) {
    // With no steps, the block, including its title, is skipped.
    if (timeline.steps.isEmpty()) return
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (!timeline.title.isNullOrEmpty()) {
            Text(
                tr(timeline.title),
                color = textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 12.dp),
            )
        }
        // Each step is a row with an icon circle and a connector in the left column and the title
        // and subtitle in the right column.
        timeline.steps.forEachIndexed { index, step ->
            val isLast = index == timeline.steps.lastIndex
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(PaywallRenderer.withAlpha(accent, 38)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The step's icon key is turned into a vector by
                        // PaywallRenderer.actionIcon.
                        Icon(
                            imageVector = PaywallRenderer.actionIcon(step.icon),
                            contentDescription = null,
                            tint = accent,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                    // Every step except the last gets a connector under its circle, linking
                    // consecutive steps. The connector has a fixed 28dp height and does not
                    // stretch when the step text is tall.
                    if (!isLast) {
                        Box(
                            modifier = Modifier
                                .width(2.dp)
                                .height(28.dp)
                                .background(accent.copy(alpha = 0.3f)),
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                // The last step drops its bottom padding, so the block ends flush.
                Column(modifier = Modifier.padding(bottom = if (isLast) 0.dp else 8.dp)) {
                    Text(tr(step.title), color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // The subtitle is optional and drawn dimmer beneath the title.
                    if (!step.subtitle.isNullOrEmpty()) {
                        Text(tr(step.subtitle), color = textColor.copy(alpha = 0.65f), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/** Urgency banner with self-contained deadline ticker. */
@Composable
fun UrgencyCountdown(urgency: PaywallUrgency, accent: Color, tr: (String) -> String) {
    // The banner colour comes from the urgency kind, with the accent passed to badgeColor as well.
    val color = PaywallRenderer.badgeColor(urgency.kind, accent)
    // The deadline string is parsed only when it changes. A null result switches the ticker off,
    // and the banner shows text only.
    val deadline = remember(urgency.deadline) { PaywallRenderer.parseTimestamp(urgency.deadline) }
    // Holds the wall-clock time in milliseconds, starting from first composition. Writing to it
    // triggers recomposition.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the parsed deadline, this refreshes now once a second. The loop keeps running after
    // the deadline passes, for as long as the banner stays composed.
    LaunchedEffect(deadline) {
        if (deadline == null) return@LaunchedEffect
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // The remaining milliseconds are computed, so a deadline 90 seconds away passes 90000 to
    // formatCountdown. Once now passes the deadline, ms drops to zero or below.
    val ms = if (deadline != null) deadline - now else 0L
    // The ticker hides when there is no deadline or the time has run out, but the banner itself
    // stays.
    val showTicker = deadline != null && ms > 0
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = 0.13f))
            .border(1.dp, color.copy(alpha = 0.33f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The "lastChance" kind gets a warning glyph, and every other kind gets a stopwatch.
        val icon = if (urgency.kind == "lastChance") "⚠" else "⏱"
        Text(
            "$icon ${tr(urgency.text ?: "Limited offer")}",
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        if (showTicker) {
            Text(PaywallRenderer.formatCountdown(ms), color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Plan-comparison grid: products as columns, features as rows with check/cross. */
@Composable
fun ComparisonTable(
    products: List<PaywallProduct>,
    features: List<PaywallFeature>,
    textColor: Color,
    accent: Color,
    surface: Color,
    cornerRadius: Dp,
    selectedId: String?,
    tr: (String) -> String,
    onSelect: (String) -> Unit,
) {
    // Nothing is drawn unless there is at least one product and one feature.
    if (products.isEmpty() || features.isEmpty()) return
    // The grid is 120dp for the label column plus 90dp per product, so four products need 480dp
    // plus padding. horizontalScroll lets a grid wider than the screen scroll.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(cornerRadius))
            .background(surface)
            .horizontalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
    ) {
        // Product header row
        Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp), verticalAlignment = Alignment.Bottom) {
            // The "FEATURE" header is a literal that does not go through tr. Its 120dp width must
            // match the label width in the feature rows, or the columns misalign.
            Text("FEATURE", modifier = Modifier.width(120.dp), fontSize = 10.sp, fontWeight = FontWeight.SemiBold, color = textColor.copy(alpha = 0.6f))
            // Each product header is a tap target that reports p.identifier. The highlight comes
            // only from comparing that identifier with selectedId, so a null selectedId marks no
            // column.
            products.forEach { p ->
                val isSelected = p.identifier == selectedId
                Column(
                    modifier = Modifier
                        .width(90.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isSelected) PaywallRenderer.withAlpha(accent, 31) else Color.Transparent)
                        .clickable { onSelect(p.identifier) }
                        .padding(horizontal = 2.dp, vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Highlighted and selected products share the bold accent style, so the two
                    // look the same in the header.
                    Text(
                        tr(p.label),
                        fontSize = 11.sp,
                        fontWeight = if (p.highlight || isSelected) FontWeight.Bold else FontWeight.Medium,
                        color = if (p.highlight || isSelected) accent else textColor,
                        textAlign = TextAlign.Center,
                    )
                    if (!p.badge.isNullOrEmpty()) {
                        Box(
                            modifier = Modifier
                                .padding(top = 3.dp)
                                .clip(RoundedCornerShape(999.dp))
                                .background(accent)
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                        ) {
                            // The badge text uses the surface colour, so it reads as a cut-out on
                            // the accent pill.
                            Text(tr(p.badge), color = surface, fontSize = 8.sp, fontWeight = FontWeight.Black)
                        }
                    }
                    if (!p.sublabel.isNullOrEmpty()) {
                        Text(
                            tr(p.sublabel),
                            fontSize = 9.sp,
                            color = textColor.copy(alpha = 0.6f),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
        // Feature rows
        features.forEachIndexed { index, feature ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(textColor.copy(alpha = 0.04f))
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Must match the header's 120dp label column width.
                Text(tr(feature.text), modifier = Modifier.width(120.dp), fontSize = 11.sp, color = textColor)
                products.forEach { p ->
                    val present = PaywallRenderer.isOptionEnabled(p, index)
                    // Each mark cell is 90dp wide, matching the header columns above it.
                    Box(modifier = Modifier.width(90.dp), contentAlignment = Alignment.Center) {
                        Text(
                            if (present) "✓" else "×",
                            color = if (present) accent else textColor.copy(alpha = 0.3f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/** Free-trial switch. */
@Composable
fun FreeTrialSwitchRow(
    toggle: PaywallFreeTrialToggle,
    checked: Boolean,
    accent: Color,
    textColor: Color,
    surface: Color,
    tr: (String) -> String,
    onToggle: (Boolean) -> Unit,
) {
    // The caller owns checked. Tapping anywhere on the row asks for the opposite value, and the
    // switch only flips when the caller feeds the new value back.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(surface)
            .clickable { onToggle(!checked) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(tr(toggle.label), color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (!toggle.sublabel.isNullOrEmpty()) {
                Text(tr(toggle.sublabel), color = textColor.copy(alpha = 0.6f), fontSize = 12.sp)
            }
        }
        // The switch reports its new value straight through the same onToggle, so both tap paths
        // end in one callback.
        Switch(
            checked = checked,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = accent,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = textColor.copy(alpha = 0.25f),
                uncheckedBorderColor = Color.Transparent,
            ),
        )
    }
}

/** Pill-style segmented tabs. */
@Composable
fun PaywallTabsRow(
    tabs: List<PaywallTab>,
    selectedIndex: Int,
    accent: Color,
    textColor: Color,
    surface: Color,
    tr: (String) -> String,
    onSelect: (Int) -> Unit,
) {
    // A single tab or none draws no row.
    if (tabs.size < 2) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(999.dp))
            .background(surface)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        tabs.forEachIndexed { index, tab ->
            val selected = index == selectedIndex
            // Each tab takes an equal share of the width.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (selected) accent else Color.Transparent)
                    .clickable { onSelect(index) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        tr(tab.label),
                        color = if (selected) Color.White else textColor.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    )
                    // The optional badge is a small pill, translucent white on the selected accent
                    // tab and accent-tinted on the others.
                    if (!tab.badge.isNullOrEmpty()) {
                        Spacer(Modifier.width(6.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(if (selected) Color.White.copy(alpha = 0.25f) else PaywallRenderer.withAlpha(accent, 51))
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                        ) {
                            Text(
                                tr(tab.badge),
                                color = if (selected) Color.White else accent,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Black,
                            )
                        }
                    }
                }
            }
        }
    }
}
