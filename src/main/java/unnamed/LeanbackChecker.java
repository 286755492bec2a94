/*
 * Singleton check for whether the device declares the leanback software feature; it answers false
 * instead of throwing when the context or its package manager is null.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public final class LeanbackChecker {
    public static final LeanbackChecker instance = new LeanbackChecker();

    private LeanbackChecker() {}

    public final boolean isLeanback(Context context) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                return packageManager.hasSystemFeature("android.software.leanback");
            }
        }

        return false;
    }
}
