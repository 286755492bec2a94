// Stand-in for React Native (the host of the app's native modules and view managers; its bridge needs its own
// native libraries and can't run here). Only the members the app calls; see README.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ReactContext extends ContextWrapper {
  private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private final List<JsMessage> jsMessages = new CopyOnWriteArrayList<>();
  private final JavaScriptContextHolder javaScriptContextHolder = new JavaScriptContextHolder();
  private Activity currentActivity;
  private Consumer<JsMessage> jsListener;

  public ReactContext(Context base) {
    super(base);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityListeners.remove(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** The stand-in's JS instance runs as long as its context. */
  public boolean hasActiveReactInstance() {
    return true;
  }

  public JavaScriptContextHolder getJavaScriptContextHolder() {
    return javaScriptContextHolder;
  }

  /** JS modules are the JS side: here each call of one is recorded as an event of that name. */
  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
    return (T) Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[] {moduleInterface},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
          boolean emitter = moduleInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class;
          String name = emitter ? (String) args[0] : moduleInterface.getSimpleName() + "." + method.getName();
          Object data = emitter ? args[1] : (args == null ? null : List.of(args));
          record(new JsMessage("event", name, data));
          return null;
        });
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener l : lifecycleListeners) l.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener l : lifecycleListeners) l.onHostPause();
  }

  public void onHostDestroy() {
    for (LifecycleEventListener l : lifecycleListeners) l.onHostDestroy();
    currentActivity = null;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener l : activityListeners) l.onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Activity activity, Intent intent) {
    currentActivity = activity;
    for (ActivityEventListener l : activityListeners) l.onNewIntent(intent);
  }

  /** What has reached the JS side so far, in order. */
  public List<JsMessage> getJsMessages() {
    return new ArrayList<>(jsMessages);
  }

  public void setJsListener(Consumer<JsMessage> listener) {
    jsListener = listener;
  }

  public void record(JsMessage message) {
    jsMessages.add(message);
    Consumer<JsMessage> listener = jsListener;
    if (listener != null) listener.accept(message);
  }
}
