// Stand-in for React Native (the host of the app's native modules and view managers; its bridge needs its own
// native libraries and can't run here). Only the members the app calls; see README.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An array that JS reads as an array; numbers kept as double like JS. */
public class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  public static JavaOnlyArray from(List<?> list) {
    JavaOnlyArray result = new JavaOnlyArray();
    for (Object v : list) result.values.add(toJs(v));
    return result;
  }

  @SuppressWarnings("unchecked")
  static Object toJs(Object v) {
    if (v instanceof Map) return JavaOnlyMap.from((Map<String, ?>) v);
    if (v instanceof List) return from((List<?>) v);
    if (v instanceof Number && !(v instanceof Double)) return ((Number) v).doubleValue();
    return v;
  }

  static Object toJava(Object v) {
    if (v instanceof ReadableMap) return ((ReadableMap) v).toHashMap();
    if (v instanceof ReadableArray) return ((ReadableArray) v).toArrayList();
    return v;
  }

  @Override public int size() { return values.size(); }
  @Override public String getString(int index) { return (String) values.get(index); }
  @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> result = new ArrayList<>();
    for (Object v : values) result.add(toJava(v));
    return result;
  }

  @Override public void pushString(String value) { values.add(value); }
  @Override public void pushMap(ReadableMap value) { values.add(value); }

  @Override
  public String toString() {
    return values.toString();
  }
}
