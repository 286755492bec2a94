// Stand-in for React Native (the host of the app's native modules and view managers; its bridge needs its own
// native libraries and can't run here). Only the members the app calls; see README.
package com.facebook.react.bridge;

/** One thing that reached the JS side: an event, a promise result, a view event or the launch URL. */
public record JsMessage(String kind, String name, Object data) {
  @Override
  public String toString() {
    return kind + " " + name + (data == null ? "" : " " + data);
  }
}
