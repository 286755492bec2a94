/*
 * Coroutine Job that also exposes the CancellationException describing its cancellation.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public interface CancellableJob extends kotlinx.coroutines.Job {
    CancellationException getCancellationException();
}
