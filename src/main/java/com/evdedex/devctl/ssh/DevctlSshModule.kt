package com.evdedex.devctl.ssh

import android.Manifest
import android.app.Notification
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.hierynomus.sshj.key.KeyAlgorithms
import com.evdedex.devctl.codegen.NativeDevctlSshSpec
import com.evdedex.devctl.notify.NotificationChannels
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Ed25519KeyFactory
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.connection.channel.direct.Session
import net.schmizz.sshj.userauth.keyprovider.KeyProvider
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.Security
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Native SSH transport. Exec channels authenticate with the device's own
 * ed25519 keypair (seed sealed in the Android Keystore — see [DeviceKeyStore])
 * and pin the host key through [PinningHostKeyVerifier].
 *
 * Each response line = one [onLine] event. Channel state lives here (the Spec
 * TS layer only receives channel ids).
 */
class DevctlSshModule(ctx: ReactApplicationContext) : NativeDevctlSshSpec(ctx) {

    private val keys = DeviceKeyStore(ctx)
    private val io: ExecutorService =
        Executors.newCachedThreadPool { r -> Thread(r, "devctl-ssh").apply { isDaemon = true } }
    /**
     * An id's presence here means the channel is live. pump() relies on teardown removing it to
     * tell an intentional close from a dropped connection.
     */
    private val channels = ConcurrentHashMap<String, Chan>()
    /**
     * Shared by channel ids and notification ids, so both stay unique for the life of the module.
     * Ids start at "ch-1".
     */
    private val nextId = AtomicInteger(1)

    private class Chan(
        val client: SSHClient, val session: Session, val cmd: Session.Command,
    ) {
        val out: OutputStream = cmd.outputStream
        // Each channel gets one thread, so lines from write() go out in call order and bytes of
        // two lines never interleave.
        val writer: ExecutorService = Executors.newSingleThreadExecutor() // serialised per channel
    }

    // ── Device key ──────────────────────────────────────────────────────────

    private fun keyInfo(pub: ByteArray, comment: String): WritableMap = Arguments.createMap().apply {
        putString("openssh", OpenSsh.publicLine(pub, comment))
        putString("fingerprint", OpenSsh.fingerprint(OpenSsh.ed25519Blob(pub)))
        putString("storage", "android-keystore-wrapped (AES-256-GCM)")
    }

    override fun ensureDeviceKey(comment: String, promise: Promise) {
        io.execute {
            try { promise.resolve(keyInfo(keys.ensure(), comment)) }
            catch (e: Exception) { promise.reject("DeviceKey", e.message, e) }
        }
    }

    override fun currentDeviceKey(comment: String, promise: Promise) {
        // Runs on the calling thread and resolves null, not a rejection, when no key has been
        // created yet.
        promise.resolve(keys.publicKey()?.let { keyInfo(it, comment) })
    }

    override fun forgetDeviceKey(promise: Promise) {
        io.execute {
            try { keys.forget(); promise.resolve(null) }
            catch (e: Exception) { promise.reject("DeviceKey", e.message, e) }
        }
    }

    /** sshj KeyProvider from the Keystore-unwrapped seed; the seed buffer is zeroed
     *  once the keys are derived. */
    private fun deviceKeyProvider(): KeyProvider {
        // Throws when no device key exists. Inside openExec that becomes a rejection.
        val seed = keys.unwrapSeed()
        try {
            val priv = Ed25519KeyFactory.getPrivateKey(seed)
            // The public key comes from preferences, not from the seed. ensure() writes both in
            // one commit.
            val pub = Ed25519KeyFactory.getPublicKey(keys.publicKey()!!)
            return object : KeyProvider {
                override fun getPrivate() = priv
                override fun getPublic() = pub
                override fun getType() = KeyType.ED25519
            }
        } finally { seed.fill(0) }
    }

    // ── Channel I/O ─────────────────────────────────────────────────────────

    override fun openExec(
        host: String,
        port: Double,
        user: String,
        pinnedFingerprint: String,
        command: String,
        timeoutMs: Double,
        promise: Promise,
    ) = io.execute {
        // Used only to describe the target in error messages.
        val target = "$user@$host:${port.toInt()}"
        val verifier = PinningHostKeyVerifier(pinnedFingerprint)
        // Ed25519 as the only host key algorithm. BC (registered first in the
        // companion init) provides Ed25519.
        val config = DefaultConfig().apply {
            keyAlgorithms = listOf(KeyAlgorithms.EdDSA25519())
        }
        val client = SSHClient(config)
        try {
            client.addHostKeyVerifier(verifier)
            // The timeout is truncated to whole milliseconds and bounds only the TCP connect.
            client.connectTimeout = timeoutMs.toInt()
            client.connect(host, port.toInt())
            // Pubkey auth with the Keystore-wrapped device key.
            client.authPublickey(user, deviceKeyProvider())
            // KeepAlive every 30s so a silently dropped connection surfaces in pump().
            client.connection.keepAlive.keepAliveInterval = 30
            val session = client.startSession()
            val cmd = session.exec(command)
            val id = "ch-${nextId.getAndIncrement()}"
            // The channel is registered before the id is resolved, so a write or close sent right
            // after resolution finds it.
            channels[id] = Chan(client, session, cmd)
            // resolve BEFORE blocking on stdout: lines flow through the event emitter,
            // never promise resolution.
            promise.resolve(id)
            // This blocks a pool thread for the channel's lifetime. The cached pool adds one
            // thread per open channel.
            pump(id, cmd.inputStream)
        } catch (t: Throwable) {
            // Errors from disconnect are dropped so the original failure is the one reported.
            try { client.disconnect() } catch (_: Throwable) {}
            // The verifier's verdict is passed along so the rejection can reflect the host-key
            // check.
            val (kind, msg) = classify(t, verifier.verdict, pinnedFingerprint, target)
            promise.reject(kind.name, msg, t)
        }
    }

    private fun emitLine(id: String, line: String) {
        val params = Arguments.createMap().apply {
            putString("channelId", id)
            putString("line", line)
        }
        emitOnLine(params)
    }

    private fun emitClosed(id: String, kind: SshErrorKind, message: String) {
        val params = Arguments.createMap().apply {
            putString("channelId", id)
            putString("kind", kind.name)
            putString("message", message)
        }
        emitOnClosed(params)
    }

    /** Read stdout until EOF, split on `\n`, onLine per line. Closed on EOF or an
     *  intentional close, Network if the channel drops mid-stream. Always tears down.
     *  Reads byte-at-a-time so an embedded `\r` mid-line is preserved and only
     *  trailing `\r`s before `\n` are stripped. */
    private fun pump(id: String, input: InputStream) {
        val buf = ByteArrayOutputStream()
        var reason = SshErrorKind.Closed
        var reasonMsg = ""
        try {
            while (true) {
                val b = input.read()
                // Bytes after the last `\n` are never emitted as a line.
                if (b < 0) break // EOF
                if (b == '\n'.code) {
                    // All trailing `\r`s are removed, so "ok\r\r\n" becomes "ok". Splitting on the
                    // byte 0x0A is safe for UTF-8 because no multibyte sequence contains it.
                    emitLine(id, buf.toString(Charsets.UTF_8.name()).trimEnd('\r'))
                    buf.reset()
                } else {
                    // This is caught below and reported as Network, because the channel is still
                    // registered.
                    if (buf.size() >= MAX_LINE) throw IllegalStateException("line exceeds $MAX_LINE bytes")
                    buf.write(b)
                }
            }
        } catch (t: Throwable) {
            // close() removes the id before closing the streams, so the read failure it causes is
            // reported as Closed.
            if (channels.containsKey(id)) { // not an intentional close
                reason = SshErrorKind.Network
                reasonMsg = t.message ?: t.javaClass.simpleName
            }
        } finally {
            // Teardown runs before onClosed is sent, so a write() on this id after the event is a
            // no-op.
            teardown(id)
            emitClosed(id, reason, reasonMsg)
        }
    }

    override fun write(channelId: String, line: String) {
        // Unknown or already closed ids are ignored silently.
        val chan = channels[channelId] ?: return
        try {
            chan.writer.execute {
                try {
                    chan.out.write((line + "\n").toByteArray(Charsets.UTF_8))
                    chan.out.flush()
                } catch (_: Throwable) {
                    // A broken pipe surfaces through the pump loop; the reader owns teardown.
                }
            }
        } catch (_: RejectedExecutionException) {
            // A teardown between the lookup and here shut the writer down: ignored like a closed id.
        }
    }

    override fun close(channelId: String) { io.execute { teardown(channelId) } }

    private fun teardown(id: String) {
        // Whichever caller removes the entry does the closing, so concurrent teardowns from pump
        // and close run these steps once.
        val c = channels.remove(id) ?: return
        try { c.cmd.close() } catch (_: Throwable) {}
        try { c.session.close() } catch (_: Throwable) {}
        try { c.client.disconnect() } catch (_: Throwable) {}
        // shutdown() still runs queued writes. They fail against the closed stream and are
        // swallowed.
        c.writer.shutdown()
    }

    override fun showNotification(title: String, body: String, severity: String, promise: Promise) {
        val ctx = reactApplicationContext
        // The POST_NOTIFICATIONS runtime permission exists from API 33. Older releases skip the
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            promise.resolve(false) // permission not granted → not shown
            return
        }
        NotificationChannels.ensure(ctx)
        val ch = NotificationChannels.forSeverity(severity)
        val notification: Notification = NotificationCompat.Builder(ctx, ch.id)
            .setSmallIcon(ctx.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(ch.priority)
            .setAutoCancel(true)
            .build()
        val shown = runCatching {
            // If notify throws, the promise resolves false rather than rejecting.
            NotificationManagerCompat.from(ctx).notify(nextId.getAndIncrement(), notification)
        }
        promise.resolve(shown.isSuccess)
    }

    override fun invalidate() {
        // Takes a snapshot of the ids, since teardown removes entries while this iterates.
        channels.keys.toList().forEach { teardown(it) }
        // Pump threads are interrupted only after their channels are closed.
        io.shutdownNow()
        super.invalidate()
    }

    companion object {
        /** Hard cap on one response line, so a host streaming bytes with no `\n`
         *  can't grow the line buffer unbounded. */
        const val MAX_LINE = 1 shl 20 // 1 MiB

        init {
            // Replace the platform "BC" provider with the bundled BouncyCastle,
            // at top priority.
            Security.removeProvider("BC")
            // Position 1 is the highest priority, so lookups without a named provider hit the
            // bundled BouncyCastle first. This runs once, when the companion is initialized.
            Security.insertProviderAt(
                BouncyCastleProvider(), 1,
            )
        }
    }
}
