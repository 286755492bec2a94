// Stand-in for React Native (the host of the app's native modules and view managers; its bridge needs its own
// native libraries and can't run here). Only the members the app calls; see README.
package com.facebook.react.uimanager;

import android.view.View;

/** Sets the props JS gives a view on it, by prop name (the codegen delegates implement it). */
public interface ViewManagerDelegate<T extends View> {
  void setProperty(T view, String propName, Object value);
}
