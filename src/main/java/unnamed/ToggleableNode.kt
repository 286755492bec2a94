package unnamed

import androidx.compose.ui.Modifier

class ToggleableNode(
    var enabled: Boolean,
) : Modifier.Node(), KeyedTraversableNode {
    /**
     * Every instance returns the shared companion object as its key, so traversal matches them
     * all.
     */
    override fun getTraverseKey(): Any = ToggleableKey

    companion object ToggleableKey
}
