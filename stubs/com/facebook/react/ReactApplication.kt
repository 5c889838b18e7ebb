// Stand-in for React Native (its native bridge cannot load on a JVM); see README.
package com.facebook.react

/** Implemented by the app's Application: the host that runs its JavaScript and modules. */
interface ReactApplication {
  val reactHost: ReactHost
}
