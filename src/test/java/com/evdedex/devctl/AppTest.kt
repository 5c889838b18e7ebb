package com.evdedex.devctl

import android.app.NotificationChannel
import android.app.NotificationManager
import com.evdedex.devctl.ssh.DevctlSshPackage
import com.facebook.react.bridge.BaseJavaModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startMakesChannelsAndReactHost() {
        assertTrue(app is MainApplication)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel("devctl-companion", "old", NotificationManager.IMPORTANCE_LOW))
        app.onCreate()
        val updates = manager.getNotificationChannel("devctl-updates")
        assertEquals("Orchestrator updates", updates.name)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, updates.importance)
        assertTrue(updates.description.startsWith("Routine updates"))
        val alerts = manager.getNotificationChannel("devctl-alerts")
        assertEquals("Orchestrator alerts", alerts.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alerts.importance)
        assertTrue(alerts.description.startsWith("Warnings and errors"))
        assertNull(manager.getNotificationChannel("devctl-companion"))
        val packages = (app as MainApplication).reactHost.packages
        assertTrue(packages.any { it is BuildConfigPackage } && packages.any { it is DevctlSshPackage })
    }

    @Test
    fun mainActivityShowsTheComponent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.AppTheme, activity.themeResId)
        val delegate = activity.reactActivityDelegate!!
        assertEquals("DevctlCompanion", delegate.mainComponentName)
        assertTrue(BuildConfig.IS_NEW_ARCHITECTURE_ENABLED)
        assertTrue(delegate.isFabricEnabled)
    }

    @Test
    fun buildConfigConstants() {
        val constants = Js(app).module<BaseJavaModule>("DevctlBuildConfig").constants
        assertEquals(
            mapOf("flavor" to "stable", "distribution" to "web", "relayUrl" to "https://push-relay.example"),
            constants,
        )
    }
}
