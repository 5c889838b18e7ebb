package com.evdedex.devctl.ssh

import net.schmizz.sshj.userauth.UserAuthException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException

/** Why a channel ended or an open failed; JS receives the name. */
enum class SshErrorKind {
    /** EOF, or closed on purpose. */
    Closed,
    /** The link failed or dropped. */
    Network,
    /** The host presented a key other than the pinned one. */
    HostKeyMismatch,
    /** The server refused the device key. */
    AuthRejected,
    /** The host did not answer in time. */
    Timeout,
    /** No device key has been made yet. */
    NoDeviceKey,
}

/** Sorts a failed open into its kind, with a message that names the [target]. */
internal fun classify(
    t: Throwable,
    verdict: PinningHostKeyVerifier.Verdict?,
    pinnedFingerprint: String,
    target: String,
): Pair<SshErrorKind, String> {
    val causes = generateSequence(t) { it.cause }
    return when {
        verdict != null && !verdict.matched ->
            SshErrorKind.HostKeyMismatch to "$target presented host key ${verdict.seen}, not the pinned $pinnedFingerprint"
        causes.any { it is UserAuthException } ->
            SshErrorKind.AuthRejected to "$target refused this device's key"
        // DeviceKeyStore.unwrapSeed's failure when ensure() has never run.
        t is IllegalStateException && t.message == "no device key" ->
            SshErrorKind.NoDeviceKey to "no device key yet to sign in to $target"
        causes.any { it is SocketTimeoutException || it is TimeoutException } ->
            SshErrorKind.Timeout to "$target did not answer in time"
        else -> SshErrorKind.Network to "$target: ${t.message ?: t.javaClass.simpleName}"
    }
}
