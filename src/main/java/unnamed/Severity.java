/*
 * Two severity levels, WARNING then ERROR, with a Kotlin EnumEntries list built from values().
 */
package unnamed;

import kotlin.enums.EnumEntries;

public enum Severity {
    WARNING,
    ERROR;

    private static final EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
