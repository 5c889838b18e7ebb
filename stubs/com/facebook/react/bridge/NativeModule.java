// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react.bridge;

import javax.annotation.Nonnull;

/** A module that JavaScript finds by its name. */
public interface NativeModule {
  @Nonnull
  String getName();

  /** Called when the host tears the module down. */
  void invalidate();
}
