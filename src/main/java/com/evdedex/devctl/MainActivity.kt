/*
 * Shows the React Native root component named DevctlCompanion in this activity.
 */
package com.evdedex.devctl

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "DevctlCompanion"

  /**
   * Fabric rendering follows whatever the new-architecture entry point reports when the delegate
   * is created.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this, mainComponentName, DefaultNewArchitectureEntryPoint.getFabricEnabled())
}
