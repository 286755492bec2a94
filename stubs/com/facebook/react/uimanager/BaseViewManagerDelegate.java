// Stand-in for React Native (the host of the app's native modules and view managers; its bridge needs its own
// native libraries and can't run here). Only the members the app calls; see README.
package com.facebook.react.uimanager;

import android.view.View;

/** The base of the codegen delegates: a prop the generated delegate doesn't know comes here. */
public abstract class BaseViewManagerDelegate<T extends View, U extends ViewManager<T, ?>> implements ViewManagerDelegate<T> {
  protected final U mViewManager;

  public BaseViewManagerDelegate(U viewManager) {
    mViewManager = viewManager;
  }

  /** The style props every view takes are laid out by React Native's own views, which this host has none of. */
  @Override
  public void setProperty(T view, String propName, Object value) {}
}
