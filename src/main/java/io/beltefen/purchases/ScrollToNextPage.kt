/*
 * Animates the pager forward one page when invoked.
 */
package io.beltefen.purchases

import androidx.compose.foundation.pager.PagerState

internal class ScrollToNextPage(
private val pagerState: PagerState,
private val pages: List<PaywallNode>,
) {
suspend operator fun invoke() {
// Capped at pages.lastIndex: with 5 pages, page 4 stays 4.
val next = (pagerState.currentPage + 1).coerceAtMost(pages.lastIndex)
pagerState.animateScrollToPage(next)
}
}
