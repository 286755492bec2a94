/*
 * Compose modifier node holding an enabled flag, found in traversals by its companion key.
 */
package unnamed

import androidx.compose.ui.Modifier

class ToggleableNode(
    var enabled: Boolean,
) : Modifier.Node(), androidx.compose.ui.node.TraversableNode {
    override val traverseKey: Any get() = ToggleableKey

    companion object ToggleableKey
}
