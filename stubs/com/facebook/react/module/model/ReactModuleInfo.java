// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react.module.model;

/**
 * How a package's module is to be created. The stand-in host creates every module lazily by the
 * name it is listed under, so it reads none of these flags.
 */
public class ReactModuleInfo {
  public ReactModuleInfo(
      String name,
      String className,
      boolean canOverrideExistingModule,
      boolean needsEagerInit,
      boolean isCxxModule,
      boolean isTurboModule) {}
}
