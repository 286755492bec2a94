/*
 * Single-method contract creating an object from a flag and a Kotlin coroutine continuation.
 */
package unnamed;

public interface ValueFactory {
    Object create(boolean canFail, kotlin.coroutines.Continuation continuation);
}
