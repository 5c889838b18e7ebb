// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react.bridge;

import java.util.HashMap;
import javax.annotation.Nullable;

/** A map as JavaScript receives it. */
public interface ReadableMap {
  boolean hasKey(String name);

  @Nullable
  String getString(String name);

  double getDouble(String name);

  HashMap<String, Object> toHashMap();
}
