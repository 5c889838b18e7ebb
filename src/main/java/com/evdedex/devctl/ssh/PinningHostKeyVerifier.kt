package com.evdedex.devctl.ssh

import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import java.security.PublicKey

/**
 * Accepts the host's key only when its `SHA256:` fingerprint equals the pinned one. What it saw is
 * kept in [verdict], so a failed open can say whether the host key was the reason.
 */
internal class PinningHostKeyVerifier(private val pinnedFingerprint: String) : HostKeyVerifier {

    /** The fingerprint the host presented and whether it matched the pin. */
    data class Verdict(val seen: String, val matched: Boolean)

    /** Null until the host has presented a key. */
    @Volatile
    var verdict: Verdict? = null
        private set

    override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
        val seen = OpenSsh.fingerprint(Buffer.PlainBuffer().putPublicKey(key).compactData)
        return (seen == pinnedFingerprint).also { verdict = Verdict(seen, it) }
    }

    /** The pin is of an ed25519 key, so that is the one algorithm known for any host. */
    override fun findExistingAlgorithms(hostname: String, port: Int): List<String> = listOf("ssh-ed25519")
}
