// Stand-in for React Native (the host of the app's native modules and view managers; its bridge needs its own
// native libraries and can't run here). Only the members the app calls; see README.
package com.facebook.react.uimanager;

import android.view.View;
import java.util.Map;

public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** Creates a view as the host does when JS mounts one, with the given tag as its id. */
  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  /** Sets props as the host does when JS renders the view with them: each one through the manager's delegate. */
  public void updateProperties(T view, Map<String, Object> props) {
    ViewManagerDelegate<T> delegate = getDelegate();
    for (Map.Entry<String, Object> prop : props.entrySet()) delegate.setProperty(view, prop.getKey(), prop.getValue());
  }

  protected ViewManagerDelegate<T> getDelegate() {
    return null;
  }

  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }
}
