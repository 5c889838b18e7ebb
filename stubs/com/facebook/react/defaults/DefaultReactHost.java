// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react.defaults;

import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import java.util.List;

public class DefaultReactHost {
  public static ReactHost getDefaultReactHost(Context context, List<ReactPackage> packageList) {
    // Makes a new host on each call, unlike React Native's, which keeps one host.
    return new ReactHost(context, packageList);
  }
}
