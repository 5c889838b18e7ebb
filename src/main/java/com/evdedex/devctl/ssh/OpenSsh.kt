package com.evdedex.devctl.ssh

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64

/** OpenSSH text forms of an ed25519 public key. */
internal object OpenSsh {
    private const val KEY_TYPE = "ssh-ed25519"

    /** An RFC 4253 string: 4-byte big-endian length, then the bytes. */
    private fun sshString(b: ByteArray): ByteArray = ByteBuffer.allocate(4).putInt(b.size).array() + b

    /** The key's SSH wire blob: the type name, then the 32 raw bytes, each as an SSH string. */
    fun ed25519Blob(pub: ByteArray): ByteArray = sshString(KEY_TYPE.toByteArray(Charsets.US_ASCII)) + sshString(pub)

    /** The authorized_keys line. */
    fun publicLine(pub: ByteArray, comment: String): String =
        "$KEY_TYPE ${Base64.getEncoder().encodeToString(ed25519Blob(pub))} $comment"

    /** `SHA256:` and the unpadded base64 of the blob's SHA-256, as `ssh-keygen -l` prints it. */
    fun fingerprint(blob: ByteArray): String =
        "SHA256:" + Base64.getEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(blob))
}
