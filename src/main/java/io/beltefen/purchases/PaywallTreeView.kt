package io.beltefen.purchases

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import unnamed.ProductVisibilityContext

/**
 * The node-tree (v2) paywall renderer that BelteFenPaywallTree calls. Its body is issue 11's work
 * (the tree branch); until it lands here this declaration, with the caller's parameters, draws
 * nothing so the screens compile.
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
}
