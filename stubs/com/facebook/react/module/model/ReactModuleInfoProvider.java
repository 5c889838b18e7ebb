// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react.module.model;

import java.util.Map;

/** The modules a package can create, by name. */
public interface ReactModuleInfoProvider {
  Map<String, ReactModuleInfo> getReactModuleInfos();
}
