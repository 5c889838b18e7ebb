// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react.defaults;

/** Turns the new architecture on for the process; Fabric is on once it has loaded. */
public class DefaultNewArchitectureEntryPoint {
  private static volatile boolean sFabricEnabled;

  public static void load() {
    // Only sets this flag; React Native's load also sets its feature flags.
    sFabricEnabled = true;
  }

  public static boolean getFabricEnabled() {
    return sFabricEnabled;
  }
}
