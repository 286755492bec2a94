// Stand-in for React Native (the host of the app's native modules and view managers; its bridge needs its own
// native libraries and can't run here). Only the members the app calls; see README.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.bridge.JsMessage;
import com.facebook.react.bridge.ReactApplicationContext;

/** The activity that shows the JS app: it starts the host and passes it the activity's lifecycle and intents. */
public abstract class ReactActivity extends Activity {
  protected String getMainComponentName() {
    return null;
  }

  protected ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ReactApplicationContext context = getReactInstanceManager().createReactContext();
    context.record(new JsMessage("run", getMainComponentName(), null));
    // What Linking.getInitialURL() gives the JS side.
    if (getIntent() != null && getIntent().getData() != null) {
      context.record(new JsMessage("initialURL", getIntent().getDataString(), null));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    getReactInstanceManager().onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    getReactInstanceManager().onHostPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getReactInstanceManager().onHostDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    getReactInstanceManager().onNewIntent(this, intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    getReactInstanceManager().onActivityResult(this, requestCode, resultCode, data);
  }
}
