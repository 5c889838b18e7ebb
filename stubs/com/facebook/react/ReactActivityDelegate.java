// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import javax.annotation.Nullable;

/** Starts the app's React host for the activity and names the component it shows. */
public class ReactActivityDelegate {
  private final Activity mActivity;
  private final @Nullable String mMainComponentName;

  public ReactActivityDelegate(Activity activity, @Nullable String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public @Nullable String getMainComponentName() {
    return mMainComponentName;
  }

  /** Whether the component renders through Fabric, the new renderer. */
  public boolean isFabricEnabled() {
    return false;
  }

  /**
   * Only fetches the host; React Native's delegate also renders the component into the activity.
   */
  public void onCreate(@Nullable Bundle savedInstanceState) {
    ((ReactApplication) mActivity.getApplication()).getReactHost();
  }
}
