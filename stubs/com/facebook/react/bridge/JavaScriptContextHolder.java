// Stand-in for React Native (the host of the app's native modules and view managers; its bridge needs its own
// native libraries and can't run here). Only the members the app calls; see README.
package com.facebook.react.bridge;

/** Holds the JS runtime pointer; 0 here, as no JS runtime runs. */
public class JavaScriptContextHolder {
  public long get() {
    return 0L;
  }
}
