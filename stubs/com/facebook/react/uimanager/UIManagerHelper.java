// Stand-in for React Native (the host of the app's native modules and view managers; its bridge needs its own
// native libraries and can't run here). Only the members the app calls; see README.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.EventDispatcherImpl;

public class UIManagerHelper {
  /** The dispatcher that takes a view's events to the JS side, the app's ReactApplicationContext here. */
  public static EventDispatcher getEventDispatcherForReactTag(ReactContext context, int reactTag) {
    return new EventDispatcherImpl(context instanceof ThemedReactContext themed ? themed.getReactApplicationContext() : context);
  }

  /** This host is the bridge (Paper), which has no surfaces: -1, as React Native gives there. */
  public static int getSurfaceId(View view) {
    return -1;
  }
}
