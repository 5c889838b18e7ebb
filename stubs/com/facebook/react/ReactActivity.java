// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import javax.annotation.Nullable;

/** An activity that shows one JavaScript component, through the delegate it creates. */
public abstract class ReactActivity extends Activity {
  private @Nullable ReactActivityDelegate mDelegate;

  protected @Nullable String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate(savedInstanceState);
  }

  public final @Nullable ReactActivityDelegate getReactActivityDelegate() {
    return mDelegate;
  }
}
