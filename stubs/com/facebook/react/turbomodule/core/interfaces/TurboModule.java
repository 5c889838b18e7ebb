// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react.turbomodule.core.interfaces;

/** Marks a module that the host creates lazily, on JavaScript's first lookup. */
public interface TurboModule {}
