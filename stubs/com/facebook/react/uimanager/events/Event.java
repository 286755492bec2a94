// Stand-in for React Native (the host of the app's native modules and view managers; its bridge needs its own
// native libraries and can't run here). Only the members the app calls; see README.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

/** An event of a view for the JS side: its name (e.g. "topChange") and data. */
public abstract class Event<T extends Event<T>> {
  private final int viewTag;

  protected Event(int surfaceId, int viewTag) {
    this.viewTag = viewTag;
  }

  public final int getViewTag() {
    return viewTag;
  }

  public abstract String getEventName();

  protected WritableMap getEventData() {
    return null;
  }
}
