package com.evdedex.devctl

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * Constants-only module that exposes this build's flavor, distribution and push relay to JS.
 */
class BuildConfigModule(ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  /**
   * JS looks this module up by this exact name, so renaming it breaks every lookup.
   */
  override fun getName(): String = "DevctlBuildConfig"

  /**
   * These are fixed for the build; changing any value needs a new build.
   */
  override fun getConstants(): Map<String, Any> {
    return mapOf(
      "flavor" to BuildConfig.DEVCTL_FLAVOR,
      // How this build is distributed.
      "distribution" to BuildConfig.DEVCTL_DISTRIBUTION,
      // The push relay this build talks to.
      "relayUrl" to BuildConfig.DEVCTL_RELAY_URL,
    )
  }
}
