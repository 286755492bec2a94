/*
 * Renders a paywall node with an animation modifier: renderStyle gets the outer chain, and the
 * node renderer gets a separately resolved inner modifier.
 */
package io.beltefen.purchases

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class RenderAnimatedNode(
private val modifier: Modifier,
private val node: PaywallNode,
private val scope: PaywallScope,
) {
@Composable
fun renderAnimated(animModifier: Modifier) {
// Chained in order: caller, then animation, then style.
val outerModifier = modifier
.then(animModifier)
.then(styleModifier(node.style, scope))
val innerModifier = resolveModifier(node, scope)
renderStyle(node.style, scope, outerModifier) { contentModifier ->
renderNodeWithModifiers(node, scope, contentModifier, innerModifier)
}
}
}
