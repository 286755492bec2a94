// Stand-in for React Native (the host of the app's native modules and view managers; its bridge needs its own
// native libraries and can't run here). Only the members the app calls; see README.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.JsMessage;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.JavaOnlyMap;

/** Hands each event to the JS side at once: recorded as a "viewEvent" with its data and the view's tag as target. */
public class EventDispatcherImpl implements EventDispatcher {
  private final ReactContext reactContext;

  public EventDispatcherImpl(ReactContext reactContext) {
    this.reactContext = reactContext;
  }

  @Override
  public void dispatchEvent(Event<?> event) {
    WritableMap data = event.getEventData();
    if (data == null) data = new JavaOnlyMap();
    data.putInt("target", event.getViewTag());
    reactContext.record(new JsMessage("viewEvent", event.getEventName(), data.toHashMap()));
  }
}
