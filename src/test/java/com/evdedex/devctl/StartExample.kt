package com.evdedex.devctl

import android.Manifest
import com.evdedex.devctl.codegen.NativeDevctlPushSpec
import com.evdedex.devctl.codegen.NativeDevctlSshSpec
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.ReadableMap
import devicekeystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start (see README), not run by the test command: Robolectric creates MainApplication from the
 * manifest and launches MainActivity; this plays JavaScript's part through the app's reactHost.
 * `-Dssh="host port user pinnedFingerprint authorizedKeysFile command"` also runs a command there.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val js = Js()
        println("DevctlBuildConfig: " + js.module<BaseJavaModule>("DevctlBuildConfig").constants)
        val ssh = js.module<NativeDevctlSshSpec>("DevctlSsh")
        val key = js.await { ssh.ensureDeviceKey("devctl-phone", it) } as ReadableMap
        println("DevctlSsh.ensureDeviceKey: ${key.getString("openssh")} (${key.getString("fingerprint")})")
        val push = js.module<NativeDevctlPushSpec>("DevctlPush")
        println("DevctlPush.ensureDeviceKey: " + js.await { push.ensureDeviceKey(it) })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        println("DevctlSsh.showNotification: " + js.await { ssh.showNotification("devctl", "Companion started", "info", it) })

        val target = System.getProperty("ssh")?.split(" ", limit = 6) ?: return
        File(target[4]).appendText(key.getString("openssh") + "\n")
        js.host.addEventListener("onLine") { println("onLine: ${it[0]}") }
        val closed = js.events("onClosed")
        try {
            val id = js.await { ssh.openExec(target[0], target[1].toDouble(), target[2], target[3], target[5], 10000.0, it) }
            println("DevctlSsh.openExec: $id")
            println("onClosed: " + closed.poll(60, TimeUnit.SECONDS))
        } catch (e: Js.Rejected) {
            println("DevctlSsh.openExec rejected: ${e.message}")
        }
    }
}
