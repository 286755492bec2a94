/*
 * Animates the pager back one page when invoked.
 */
package io.beltefen.purchases

import androidx.compose.foundation.pager.PagerState

internal class ScrollToPreviousPage(
private val pagerState: PagerState,
) {
suspend operator fun invoke() {
// Floored at 0, so page 0 stays 0.
val prev = (pagerState.currentPage - 1).coerceAtLeast(0)
pagerState.animateScrollToPage(prev)
}
}
