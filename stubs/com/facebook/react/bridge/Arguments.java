// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    // React Native returns a natively backed map here; this stub returns a Java-side one.
    return new JavaOnlyMap();
  }
}
