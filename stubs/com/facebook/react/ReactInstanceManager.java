// Stand-in for React Native (the host of the app's native modules and view managers; its bridge needs its own
// native libraries and can't run here). Only the members the app calls; see README.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JsMessage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.RecordingPromise;
import com.facebook.react.uimanager.ViewManager;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host: it creates one ReactApplicationContext, loads the JS bundle the app names, creates the modules and
 * view managers of the app's packages, and takes the calls the JS side makes on the modules.
 */
public class ReactInstanceManager {
  private final ReactNativeHost host;
  private ReactApplicationContext context;
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private final List<ViewManager<?, ?>> viewManagers = new ArrayList<>();
  private String loadedBundle;
  private String loadedBundleText;

  ReactInstanceManager(ReactNativeHost host) {
    this.host = host;
  }

  public synchronized ReactApplicationContext createReactContext() {
    if (context != null) return context;
    context = new ReactApplicationContext(host.getApplication());
    loadBundle();
    for (ReactPackage reactPackage : host.getPackages()) {
      nativeModules.addAll(reactPackage.createNativeModules(context));
      viewManagers.addAll(reactPackage.createViewManagers(context));
    }
    for (NativeModule module : nativeModules) module.initialize();
    return context;
  }

  private void loadBundle() {
    String file = host.getJSBundleFile();
    loadedBundle = file != null ? file : "assets://" + host.getBundleAssetName();
    try {
      if (file != null) {
        loadedBundleText = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
      } else {
        try (InputStream in = host.getApplication().getAssets().open(host.getBundleAssetName())) {
          loadedBundleText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
    } catch (IOException e) {
      throw new RuntimeException("Could not load the JS bundle " + loadedBundle, e);
    }
  }

  public ReactApplicationContext getCurrentReactContext() {
    return context;
  }

  /** The bundle loaded: the file path the app gave, or assets://name for the embedded one. */
  public String getLoadedBundle() {
    return loadedBundle;
  }

  public String getLoadedBundleText() {
    return loadedBundleText;
  }

  public List<NativeModule> getNativeModules() {
    return nativeModules;
  }

  public List<ViewManager<?, ?>> getViewManagers() {
    return viewManagers;
  }

  public NativeModule getNativeModule(String name) {
    for (NativeModule module : nativeModules) if (module.getName().equals(name)) return module;
    throw new IllegalArgumentException("No native module " + name);
  }

  public ViewManager<?, ?> getViewManager(String name) {
    for (ViewManager<?, ?> manager : viewManagers) if (manager.getName().equals(name)) return manager;
    throw new IllegalArgumentException("No view manager " + name);
  }

  /**
   * Calls a module method as the JS side does: by name, with JS values (Map and List become ReadableMap and
   * ReadableArray). A method that takes a Promise gets one appended and it is returned; else the method's result.
   */
  public Object callMethod(String moduleName, String methodName, Object... args) {
    NativeModule module = getNativeModule(moduleName);
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(methodName) || !isReactMethod(method)) continue;
      Class<?>[] types = method.getParameterTypes();
      boolean takesPromise = types.length > 0 && types[types.length - 1] == Promise.class;
      if (types.length != args.length + (takesPromise ? 1 : 0)) continue;
      Object[] values = new Object[types.length];
      for (int i = 0; i < args.length; i++) values[i] = toJs(args[i], types[i]);
      RecordingPromise promise = null;
      if (takesPromise) values[args.length] = promise = new RecordingPromise(context, moduleName + "." + methodName);
      try {
        Object result = method.invoke(module, values);
        return takesPromise ? promise : result;
      } catch (InvocationTargetException e) {
        throw new RuntimeException(e.getCause());
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
    throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName + " for " + args.length + " arguments");
  }

  /** Marked @ReactMethod on itself or on the method it overrides (a TurboModule's codegen spec marks it there). */
  private static boolean isReactMethod(Method method) {
    for (Class<?> c = method.getDeclaringClass(); c != null; c = c.getSuperclass()) {
      try {
        if (c.getDeclaredMethod(method.getName(), method.getParameterTypes()).isAnnotationPresent(ReactMethod.class)) {
          return true;
        }
      } catch (NoSuchMethodException e) {
        // not declared in this class
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  private static Object toJs(Object value, Class<?> type) {
    if (value instanceof Map) return JavaOnlyMap.from((Map<String, ?>) value);
    if (value instanceof List) return JavaOnlyArray.from((List<?>) value);
    if (value instanceof Number n) {
      if (type == int.class || type == Integer.class) return n.intValue();
      if (type == double.class || type == Double.class) return n.doubleValue();
    }
    return value;
  }

  public void onHostResume(Activity activity) {
    if (context != null) context.onHostResume(activity);
  }

  public void onHostPause() {
    if (context != null) context.onHostPause();
  }

  public void onHostDestroy() {
    if (context != null) context.onHostDestroy();
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (context != null) context.onActivityResult(activity, requestCode, resultCode, data);
  }

  /** A new intent: the activity listeners get it, and a deep link reaches JS as the "url" event of Linking. */
  public void onNewIntent(Activity activity, Intent intent) {
    if (context == null) return;
    context.onNewIntent(activity, intent);
    if (intent.getData() != null) context.record(new JsMessage("event", "url", intent.getDataString()));
  }
}
