/*
 * Animates the pager to the page fixed at construction whenever invoked.
 */
package io.beltefen.purchases

import androidx.compose.foundation.pager.PagerState

internal class ScrollToPage(
private val pagerState: PagerState,
private val page: Int,
) {
suspend operator fun invoke() {
pagerState.animateScrollToPage(page)
}
}
