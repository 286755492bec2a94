package unnamed;

import java.util.concurrent.CancellationException;

public interface CancellableJob extends TaskHandle {
    CancellationException getCancellationException();
}
