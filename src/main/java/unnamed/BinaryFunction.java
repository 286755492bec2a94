/*
 * Declares a callback that merges two objects into one result.
 */
package unnamed;

public interface BinaryFunction {
    Object combine(Object param1, Object param2);
}
