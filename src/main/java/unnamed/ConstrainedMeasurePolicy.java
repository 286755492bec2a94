/*
 * Stateless singleton measure policy that never measures the measurables it is given and passes
 * EmptyPlacementBlock as the placement step, so any children are left unplaced.
 */
package unnamed;

import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.layout.MeasureResult;
import androidx.compose.ui.unit.Constraints;

import java.util.List;

final class ConstrainedMeasurePolicy implements MeasurePolicy {
    public static final ConstrainedMeasurePolicy INSTANCE = new ConstrainedMeasurePolicy();

    private ConstrainedMeasurePolicy() {
    }

    // Takes the bounded maximum size in each direction, zero where unbounded, and places nothing.
    @Override // androidx.compose.ui.layout.MeasurePolicy
    public MeasureResult measure_3p2s80s(androidx.compose.ui.layout.MeasureScope measureScope, List list, long constraints) {
        return androidx.compose.ui.layout.MeasureScope.layout$default(measureScope, Constraints.j(constraints) ? Constraints.l(constraints) : 0, Constraints.i(constraints) ? Constraints.k(constraints) : 0, null, EmptyPlacementBlock.INSTANCE, 4, null);
    }
}
