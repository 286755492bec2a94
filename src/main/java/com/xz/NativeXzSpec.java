package com.xz;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/** The React Native codegen spec of the "Xz" module: the methods the JS side calls. */
public abstract class NativeXzSpec extends ReactContextBaseJavaModule {
  public NativeXzSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public abstract void decompressFile(String inputPath, String outputPath, Promise promise);

  @ReactMethod
  public abstract void decompressToString(String inputPath, Promise promise);
}
