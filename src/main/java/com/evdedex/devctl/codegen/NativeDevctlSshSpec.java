/*
 * Abstract base for the React Native module that JavaScript reaches as DevctlSsh. Subclasses
 * implement the bridge methods, and output goes back to JavaScript as events when a subclass calls
 * emitOnLine or emitOnClosed.
 */
package com.evdedex.devctl.codegen;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeDevctlSshSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DevctlSsh";

  public NativeDevctlSshSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void openExec(String host, double port, String user, String pinnedFingerprint, String command, double timeoutMs, Promise promise);

  /**
   * There is no Promise here, so the JS caller gets no completion or error signal from this call.
   */
  @ReactMethod
  public abstract void write(String channelId, String line);

  @ReactMethod
  public abstract void close(String channelId);

  @ReactMethod
  public abstract void ensureDeviceKey(String comment, Promise promise);

  @ReactMethod
  public abstract void currentDeviceKey(String comment, Promise promise);

  @ReactMethod
  public abstract void forgetDeviceKey(Promise promise);

  @ReactMethod
  public abstract void showNotification(String title, String body, String severity, Promise promise);

  /**
   * The payload is sent through the inherited emitter callback under the event name "onLine".
   */
  protected final void emitOnLine(ReadableMap payload) {
    mEventEmitterCallback.invoke("onLine", payload);
  }

  protected final void emitOnClosed(ReadableMap payload) {
    mEventEmitterCallback.invoke("onClosed", payload);
  }
}
