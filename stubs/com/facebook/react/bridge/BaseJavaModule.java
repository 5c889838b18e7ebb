// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react.bridge;

import java.util.Map;
import javax.annotation.Nullable;

public abstract class BaseJavaModule implements NativeModule {
  /** Set by the host when it creates the module; invoked with an event name and its payload. */
  protected @Nullable Callback mEventEmitterCallback;

  /** Constants JavaScript reads once; none by default. */
  public @Nullable Map<String, Object> getConstants() {
    return null;
  }

  @Override
  public void invalidate() {}

  public void setEventEmitterCallback(Callback eventEmitterCallback) {
    mEventEmitterCallback = eventEmitterCallback;
  }
}
