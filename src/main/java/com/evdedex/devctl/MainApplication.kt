package com.evdedex.devctl

import android.app.Application
import android.content.Context
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.evdedex.devctl.notify.NotificationChannels
import com.evdedex.devctl.ssh.DevctlSshPackage

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access, so the package list is put together once for the process.
   */
  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages
    // Manual packages are added here, on top of the autolinked ones.
    packages.add(BuildConfigPackage())
    packages.add(DevctlSshPackage())
    DefaultReactHost.getDefaultReactHost(applicationContext, packages)
  }

  override fun onCreate() {
    super.onCreate()
    // The notification channels are set up before React Native loads.
    NotificationChannels.ensure(this)
    // Runs after the channels exist, so notifications posted once JS starts already have their
    // channels.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
