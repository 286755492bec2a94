// Stand-in for React Native (the host of the app's native modules and view managers; its bridge needs its own
// native libraries and can't run here). Only the members the app calls; see README.
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The promise a JS call hands to a module: it records the result where the JS side gets it. */
public class RecordingPromise implements Promise {
  private final ReactContext context;
  private final String call;
  private final CountDownLatch settled = new CountDownLatch(1);
  private Object value;
  private String errorCode;
  private String errorMessage;

  public RecordingPromise(ReactContext context, String call) {
    this.context = context;
    this.call = call;
  }

  @Override
  public void resolve(Object value) {
    this.value = value;
    context.record(new JsMessage("resolve", call, value));
    settled.countDown();
  }

  @Override
  public void reject(String code, String message) {
    reject(code, message, null);
  }

  @Override
  public void reject(String code, String message, Throwable throwable) {
    errorCode = code;
    errorMessage = message;
    context.record(new JsMessage("reject", call, code + ": " + message));
    settled.countDown();
  }

  /** Waits until the module settles the promise; false when it did not in time. */
  public boolean await(long millis) throws InterruptedException {
    return settled.await(millis, TimeUnit.MILLISECONDS);
  }

  public boolean isSettled() {
    return settled.getCount() == 0;
  }

  public Object getValue() {
    return value;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
