/*
 * Static helpers that each throw a standard unchecked exception carrying the given message, so
 * none returns normally and callers can end a failure path with one call.
 */
package unnamed;

import java.util.NoSuchElementException;

public abstract class ArgumentChecks {
    public static final void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static final void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static final void throwIndexOutOfBounds(String message) {
        throw new IndexOutOfBoundsException(message);
    }

    public static final void throwNoSuchElement(String message) {
        throw new NoSuchElementException(message);
    }
}
