/*
 * An IOException that carries a cause, returned by getCause once the constructor sets it.
 */
package unnamed;

import java.io.IOException;

public class IOExceptionWithCause extends IOException {
    private Throwable cause;
    public IOExceptionWithCause(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }
    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
