package com.jalledex;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/** The React Native codegen spec of the "xxhash" module: the synchronous methods the JS side calls. */
public abstract class NativeXxhashSpec extends ReactContextBaseJavaModule {
  public NativeXxhashSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String hash64(String input);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String hash128(String input);
}
