/*
 * Abstract base for a React Native module that JavaScript reaches as DevctlPush. A subclass
 * supplies its four bridge methods, and each one reports its result later through the Promise
 * passed as its last argument.
 */
package com.evdedex.devctl.codegen;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeDevctlPushSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DevctlPush";

  public NativeDevctlPushSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    // JavaScript finds the module by this string, so changing NAME changes the name the JS side
    // must use.
    return NAME;
  }

  @ReactMethod
  public abstract void ensureDeviceKey(Promise promise);

  @ReactMethod
  public abstract void registerWorkstation(String signingPublicKey, Promise promise);

  @ReactMethod
  public abstract void forgetWorkstation(String kid, Promise promise);

  @ReactMethod
  public abstract void openPush(String envelope, Promise promise);
}
