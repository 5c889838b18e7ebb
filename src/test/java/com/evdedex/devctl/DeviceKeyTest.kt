package com.evdedex.devctl

import android.util.Base64
import com.evdedex.devctl.codegen.NativeDevctlSshSpec
import com.evdedex.devctl.ssh.KeystoreSealer
import com.facebook.react.bridge.ReadableMap
import devicekeystore.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceKeyTest {
    @Before
    fun deviceKeystore() = AndroidKeyStoreProvider.install()

    @Test
    fun ensureCurrentAndForget() {
        val js = Js()
        val ssh = js.module<NativeDevctlSshSpec>("DevctlSsh")
        val current = { js.await { ssh.currentDeviceKey("phone", it) } as ReadableMap? }
        val ensure = { js.await { ssh.ensureDeviceKey("phone", it) } as ReadableMap }
        assertNull(current())

        val key = ensure()
        val line = key.getString("openssh")!!
        val file = File.createTempFile("device", ".pub").apply { writeText(line + "\n") }
        assertEquals(SshServer.fingerprintOf(file), key.getString("fingerprint"))
        assertEquals("android-keystore-wrapped (AES-256-GCM)", key.getString("storage"))
        assertEquals(line, ensure().getString("openssh"))
        assertEquals(key.toHashMap(), current()!!.toHashMap())

        js.await { ssh.forgetDeviceKey(it) }
        assertNull(current())
        assertNotEquals(line, ensure().getString("openssh"))
    }

    @Test
    fun sealerRejectsAlteredBlob() {
        val sealer = KeystoreSealer("test")
        val blob = sealer.seal("seed".toByteArray())
        assertArrayEquals("seed".toByteArray(), sealer.open(blob))
        val altered = Base64.decode(blob, Base64.NO_WRAP).apply { this[20] = (this[20] + 1).toByte() }
        assertThrows(Exception::class.java) { sealer.open(Base64.encodeToString(altered, Base64.NO_WRAP)) }
    }
}
