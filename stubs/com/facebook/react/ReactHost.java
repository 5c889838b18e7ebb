// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react;

import android.content.Context;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.annotation.Nullable;

/**
 * Holds the app's packages and creates each module once, on the first lookup of its name, as
 * JavaScript's `TurboModuleRegistry.get(name)` does. Events that modules emit go to the listeners
 * added for their names.
 */
public class ReactHost {
  private final ReactApplicationContext mContext;
  private final List<ReactPackage> mPackages;
  private final Map<String, NativeModule> mModules = new HashMap<>();
  private final Map<String, List<Callback>> mListeners = new ConcurrentHashMap<>();

  public ReactHost(Context context, List<ReactPackage> packages) {
    mContext = new ReactApplicationContext(context);
    mPackages = packages;
  }

  public List<ReactPackage> getPackages() {
    return mPackages;
  }

  /** The module JavaScript knows by this name, from the first package that has it; else null. */
  public synchronized @Nullable NativeModule getNativeModule(String name) {
    NativeModule module = mModules.get(name);
    for (int i = 0; module == null && i < mPackages.size(); i++) {
      module = createModule(mPackages.get(i), name);
      if (module instanceof BaseJavaModule) {
        ((BaseJavaModule) module).setEventEmitterCallback(this::emit);
      }
      if (module != null) {
        mModules.put(name, module);
      }
    }
    return module;
  }

  private @Nullable NativeModule createModule(ReactPackage pkg, String name) {
    if (pkg instanceof BaseReactPackage) {
      ReactModuleInfoProvider infos = ((BaseReactPackage) pkg).getReactModuleInfoProvider();
      return infos.getReactModuleInfos().containsKey(name)
          ? ((BaseReactPackage) pkg).getModule(name, mContext)
          : null;
    }
    for (NativeModule module : pkg.createNativeModules(mContext)) {
      if (module.getName().equals(name)) {
        return module;
      }
    }
    return null;
  }

  /** JavaScript's subscription: the listener is invoked with each payload of that event. */
  public void addEventListener(String eventName, Callback listener) {
    mListeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /**
   * Hands only the payload to listeners added here, and an event that has no listeners is dropped;
   * in React Native the module's emitter callback sends the event to JavaScript instead.
   */
  private void emit(Object... args) {
    for (Callback listener : mListeners.getOrDefault((String) args[0], List.of())) {
      listener.invoke(args[1]);
    }
  }
}
