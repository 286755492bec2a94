/*
 * Shared no-op placement callback: the generic invoke casts its argument to a PlacementScope, does
 * nothing with it, and returns Unit so Kotlin callers receive a value.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class EmptyPlacementBlock extends Lambda implements Function1 {
    public static final EmptyPlacementBlock INSTANCE = new EmptyPlacementBlock();

    EmptyPlacementBlock() {
        super(1);
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        // The cast throws ClassCastException for any argument that is not a PlacementScope.
        invoke((androidx.compose.ui.layout.Placeable.PlacementScope) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(androidx.compose.ui.layout.Placeable.PlacementScope scope) {
    }
}
