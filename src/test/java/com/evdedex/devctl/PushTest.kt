package com.evdedex.devctl

import com.evdedex.devctl.codegen.NativeDevctlPushSpec
import com.evdedex.devctl.push.Cbor
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import devicekeystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.interfaces.ECPublicKey
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val js = Js()
    private val push = js.module<NativeDevctlPushSpec>("DevctlPush")
    private val workstation = Workstation()
    private lateinit var device: String

    @Before
    fun deviceKey() {
        AndroidKeyStoreProvider.install()
        device = js.await { push.ensureDeviceKey(it) } as String
    }

    private fun call(f: (Promise) -> Unit) = js.await(f)

    private fun rejection(f: (Promise) -> Unit) = assertThrows(Js.Rejected::class.java) { js.await(f) }.code

    private fun register() = call { push.registerWorkstation(workstation.signingPub, it) } as String

    private fun plaintext(seq: Long = 1, ts: Long = System.currentTimeMillis() / 1000, vararg without: String) = mapOf(
        "v" to 1, "delivery_id" to "d-$seq", "orchestrator_id" to "orc", "severity" to "warn",
        "title" to "Turn finished", "body" to "3 files changed", "ts" to ts, "seq" to seq,
    ) - without.toSet()

    @Test
    fun deviceKeyAndWorkstationRegistration() {
        assertEquals(device, call { push.ensureDeviceKey(it) })
        assertEquals(65, Base64.getUrlDecoder().decode(device).size)
        assertEquals(Workstation.b64url(workstation.kid), register())
        assertEquals("malformed", rejection { push.registerWorkstation("bm90IGEga2V5", it) })
    }

    @Test
    fun opensEnvelopesInOrderAndRejectsReplay() {
        register()
        val first = workstation.envelope(device, plaintext(seq = 1))
        val second = workstation.envelope(device, plaintext(seq = 2))
        val opened = call { push.openPush(first, it) } as ReadableMap
        assertEquals(
            listOf("Turn finished", "3 files changed", "warn", "d-1", "orc"),
            listOf("title", "body", "severity", "deliveryId", "orchestratorId").map { opened.getString(it) },
        )
        assertEquals(1.0, opened.getDouble("seq"), 0.0)
        assertEquals(2.0, (call { push.openPush(second, it) } as ReadableMap).getDouble("seq"), 0.0)
        assertEquals("replay", rejection { push.openPush(second, it) })
    }

    @Test
    fun rejectsEachBadEnvelopeWithItsReason() {
        val kid = register()
        val otherDevice = Workstation.b64url(Workstation.point(Workstation.p256().public as ECPublicKey))
        val twoDaysAgo = System.currentTimeMillis() / 1000 - 2 * 86400
        val cases = mapOf(
            "!not base64!" to "malformed",
            workstation.envelope(device, plaintext(), version = 2) to "unsupported_version",
            Workstation().envelope(device, plaintext()) to "unknown_kid",
            workstation.envelope(device, plaintext(), badSignature = true) to "bad_signature",
            workstation.envelope(otherDevice, plaintext()) to "decrypt_failed",
            workstation.envelope(device, plaintext(without = arrayOf("title"))) to "bad_plaintext",
            workstation.envelope(device, plaintext(ts = twoDaysAgo)) to "stale",
        )
        cases.forEach { (envelope, reason) -> assertEquals(reason, rejection { push.openPush(envelope, it) }) }

        call { push.forgetWorkstation(kid, it) }
        assertEquals("unknown_kid", rejection { push.openPush(workstation.envelope(device, plaintext()), it) })
    }

    @Test
    fun cborRejectsWhatItDoesNotDecode() {
        val nested = ByteArray(20) { 0x81.toByte() } + 0x00
        listOf(
            byteArrayOf(0x5f, 0x41, 0x00, 0xff.toByte()), // indefinite-length byte string
            byteArrayOf(0xc0.toByte(), 0x00), // tag
            byteArrayOf(0xf9.toByte(), 0x3c, 0x00), // half float
            byteArrayOf(0xa1.toByte(), 0x01, 0x01), // integer map key
            nested, // past the depth cap
            byteArrayOf(0x42, 0x00), // length past the end
        ).forEach { assertThrows(Cbor.Malformed::class.java) { Cbor.decode(it) } }
    }
}
