// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react.bridge;

public interface Callback {
  void invoke(Object... args);
}
