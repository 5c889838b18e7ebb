package com.evdedex.devctl

import com.evdedex.devctl.codegen.NativeDevctlSshSpec
import com.facebook.react.bridge.ReadableMap
import devicekeystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SshExecTest {
    private lateinit var server: SshServer
    private val js = Js()
    private val ssh = js.module<NativeDevctlSshSpec>("DevctlSsh")
    private val lines = js.events("onLine")
    private val closed = js.events("onClosed")
    private val target get() = "${server.user}@127.0.0.1:${server.port}"

    @Before
    fun start() {
        AndroidKeyStoreProvider.install()
        server = SshServer()
    }

    @After
    fun stop() = server.close()

    private fun deviceKey() = (js.await { ssh.ensureDeviceKey("phone", it) } as ReadableMap).getString("openssh")!!

    private fun open(command: String, pin: String = server.fingerprint, port: Int = server.port) =
        js.await { ssh.openExec("127.0.0.1", port.toDouble(), server.user, pin, command, 5000.0, it) } as String

    private fun rejected(pin: String = server.fingerprint, port: Int = server.port) =
        assertThrows(Js.Rejected::class.java) { open("true", pin, port) }

    private fun next(events: java.util.concurrent.BlockingQueue<ReadableMap>, key: String) =
        events.poll(20, TimeUnit.SECONDS)!!.getString(key)

    @Test
    fun execStreamsLinesAndTakesStdin() {
        server.authorize(deviceKey())
        val id = open("printf 'one\\ntwo\\r\\n'; read l; echo \"got \$l\"")
        assertEquals("ch-1", id)
        assertEquals("one", next(lines, "line"))
        assertEquals("two", next(lines, "line"))
        ssh.write(id, "ping")
        assertEquals("got ping", next(lines, "line"))
        val end = closed.poll(20, TimeUnit.SECONDS)!!
        assertEquals(id to "Closed", end.getString("channelId") to end.getString("kind"))
    }

    @Test
    fun closeEndsARunningCommand() {
        server.authorize(deviceKey())
        val id = open("cat")
        ssh.close(id)
        assertEquals("Closed", next(closed, "kind"))
        ssh.write("ch-99", "ignored")
    }

    @Test
    fun failedOpensRejectWithTheirKind() {
        val noKey = rejected()
        assertEquals("NoDeviceKey", noKey.code)
        deviceKey()
        val refused = rejected()
        assertEquals("AuthRejected", refused.code)
        val wrongPin = "SHA256:" + "A".repeat(43)
        val mismatch = rejected(pin = wrongPin)
        assertEquals("HostKeyMismatch", mismatch.code)
        assertTrue(mismatch.message!!.contains(server.fingerprint) && mismatch.message!!.contains(wrongPin))
        val network = rejected(port = ServerSocket(0).use { it.localPort })
        assertEquals("Network", network.code)
        listOf(noKey, refused, mismatch, network).forEach { assertTrue(it.message!!.contains(target.substringBefore(":"))) }
        assertTrue(lines.isEmpty() && closed.isEmpty())
    }
}
