/*
 * Reports whether the device declares the Android fingerprint hardware feature, after guarding
 * against a null context or package manager.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Helper class for fingerprint detection logic.
 */
abstract class FingerprintSupport {

  /**
   * The short-circuit order matters: a null context or package manager yields false instead of a
   * NullPointerException.
   */
  static boolean hasFingerprintSupport(Context context) {
    return context != null
        && context.getPackageManager() != null
        && FingerprintFeatureCheck.hasFingerprintFeature(context.getPackageManager());
  }

  private static abstract class FingerprintFeatureCheck {
    static boolean hasFingerprintFeature(PackageManager packageManager) {
      return packageManager.hasSystemFeature("android.hardware.fingerprint");
    }
  }


}
