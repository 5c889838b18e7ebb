// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

/** A JavaScript promise handed to a module method; settled once. */
public interface Promise {
  void resolve(@Nullable Object value);

  /**
   * React Native's Promise has more reject overloads.
   */
  void reject(String code, @Nullable String message, @Nullable Throwable throwable);
}
