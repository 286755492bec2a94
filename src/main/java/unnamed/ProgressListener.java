/*
 * Extends u33 with onTimeout and onEvent callbacks that do nothing unless overridden.
 */
package unnamed;

public interface ProgressListener extends u33
{

    default void onTimeout(long millisUntilNext) {}

    default void onEvent(w46 event) {}

}
