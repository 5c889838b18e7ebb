// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/** The context that native modules receive: the app's own, wrapped. */
public class ReactApplicationContext extends ContextWrapper {
  /**
   * React Native's class extends ReactContext, while this one extends ContextWrapper directly.
   */
  public ReactApplicationContext(Context base) {
    super(base);
  }
}
