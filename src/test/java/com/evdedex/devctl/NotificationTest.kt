package com.evdedex.devctl

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.evdedex.devctl.codegen.NativeDevctlSshSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @Test
    fun showNotificationPostsOnTheSeveritysChannel() {
        val app = RuntimeEnvironment.getApplication()
        val js = Js(app)
        val ssh = js.module<NativeDevctlSshSpec>("DevctlSsh")
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        val show = { severity: String -> js.await { ssh.showNotification("Build failed", "main is red", severity, it) } }

        assertEquals(false, show("error"))
        assertEquals(0, posted.size())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, show("error"))
        val alert = posted.allNotifications.single()
        assertEquals("Build failed", alert.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("main is red", alert.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("devctl-alerts", alert.channelId)
        assertEquals(R.mipmap.ic_launcher, alert.smallIcon.resId)
        assertEquals(true, show("info"))
        assertEquals("devctl-updates", posted.allNotifications.last().channelId)
    }
}
