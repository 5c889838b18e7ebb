package com.evdedex.devctl.push

import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HpkePrivateKey
import com.google.crypto.tink.hybrid.HpkePublicKey
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.crypto.tink.util.Bytes
import com.google.crypto.tink.util.SecretBytes

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64

/**
 * Opens a `devctl-push/v1` envelope.
 *
 * Step order: parse (CBOR) → version → kid → signature (ECDSA P-256 peer signing key, raw 64B)
 * → decrypt (HPKE, info = LABEL || kid) → plaintext parse → replay → freshness.
 *
 * The plaintext leaves as [PushPlaintext]. Every rejection throws [PushRejected] carrying the
 * reason.
 */
object PushEnvelope {
    /** Domain-separation label. */
    val LABEL: ByteArray = "devctl-push/v1".toByteArray(Charsets.US_ASCII)

    /** Maximum accepted plaintext age in seconds. */
    const val MAX_AGE_SECS = 86400L

    /**
     * The HPKE key managers must be registered before getPrimitive can resolve HybridDecrypt.
     */
    init {
        HybridConfig.register()
    }

    /**
     * NO_PREFIX means the ciphertext carries no key-id prefix, so enc || ct decrypts as-is and the
     * random keyset id below never has to match anything.
     */
    private val hpkeParams: HpkeParameters = HpkeParameters.builder()
        .setVariant(HpkeParameters.Variant.NO_PREFIX)
        .setKemId(HpkeParameters.KemId.DHKEM_P256_HKDF_SHA256)
        .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
        .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
        .build()

    /** kid = first_16(SHA-256(peer_signing_pubkey)). */
    fun kid(signingPublicKey: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(signingPublicKey).copyOf(16)

    /** base64url decode: padded and unpadded both accepted. */
    fun b64urlDecode(s: String): ByteArray? = try {
        // An invalid character yields null rather than an exception, which the caller maps to
        // Malformed.
        Base64.getUrlDecoder().decode(s.trim().trimEnd('='))
    } catch (_: IllegalArgumentException) {
        null
    }

    fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    private val p256: ECParameterSpec = AlgorithmParameters.getInstance("EC")
        .apply { init(ECGenParameterSpec("secp256r1")) }
        .getParameterSpec(ECParameterSpec::class.java)

    /** Fixed-size SEC1-uncompressed P-256 point → JCA key. */
    fun ecPublicKey(sec1: ByteArray): ECPublicKey {
        require(sec1.size == 65 && sec1[0].toInt() == 0x04) { "not a SEC1 uncompressed P-256 point" }
        val x = BigInteger(1, sec1.copyOfRange(1, 33))
        val y = BigInteger(1, sec1.copyOfRange(33, 65))
        return KeyFactory.getInstance("EC")
            .generatePublic(ECPublicKeySpec(ECPoint(x, y), p256)) as ECPublicKey
    }

    /** One raw 32-byte ECDSA field → its canonical minimal DER INTEGER. */
    private fun rawToDerInt(bs: ByteArray): ByteArray {
        var start = 0
        // Strip leading zero bytes but keep at least one, so a zero field still encodes as 02 01
        // 00.
        while (start < bs.size - 1 && bs[start].toInt() == 0) start++
        var v = bs.copyOfRange(start, bs.size)
        // DER INTEGERs are signed: a leading bit set means we owe a 0x00 pad byte.
        if ((v[0].toInt() and 0x80) != 0) v = byteArrayOf(0) + v
        // Example: a field whose first byte is 0x80 gives 33 content bytes, encoded as 02 21 00 80
        // …; 33 still fits the one-byte length.
        return byteArrayOf(0x02, v.size.toByte()) + v
    }

    /** Raw 64-byte r||s → DER SEQUENCE consumed by the JCA verifier. */
    fun rawToDer(raw: ByteArray): ByteArray {
        val content = rawToDerInt(raw.copyOfRange(0, 32)) + rawToDerInt(raw.copyOfRange(32, 64))
        // Content is at most 2 × (2 + 33) = 70 bytes, so the single-byte DER length form is always
        // valid here.
        return byteArrayOf(0x30, content.size.toByte()) + content
    }

    /**
     * ECDSA-P256 verify (SHA-256) over the signed bytes. Every failure mode is `false`; it never
     * throws.
     */
    fun verify(signingPublicKey: ByteArray, msg: ByteArray, rawSig: ByteArray): Boolean = try {
        // SHA256withECDSA expects a DER signature, hence the raw-to-DER conversion.
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initVerify(ecPublicKey(signingPublicKey))
        sig.update(msg)
        sig.verify(rawToDer(rawSig))
    } catch (_: Exception) {
        // A bad key point or a bad signature encoding also lands here, so open reports it as
        // BadSignature.
        false
    }

    /** HPKE decrypt primitive for the device key pair. */
    private fun decrypter(devicePriv: ByteArray, devicePub: ByteArray): HybridDecrypt {
        val pub = HpkePublicKey.create(hpkeParams, Bytes.copyFrom(devicePub), null)
        val key = HpkePrivateKey.create(pub, SecretBytes.copyFrom(devicePriv, InsecureSecretKeyAccess.get()))
        return KeysetHandle.newBuilder()
            .addEntry(KeysetHandle.importKey(key).withRandomId().makePrimary())
            .build()
            .getPrimitive(RegistryConfiguration.get(), HybridDecrypt::class.java)
    }

    /**
     * Returning Nothing lets reject stand on the right of ?: and inside expressions.
     */
    private fun reject(r: PushReject): Nothing = throw PushRejected(r)

    /**
     * Open one transport bundle, steps in the order listed above.
     *
     * @param transport base64url bundle as delivered.
     * @param devicePriv device P-256 private key bytes.
     * @param devicePub its SEC1-uncompressed public key (65 bytes).
     * @param workstations the account's workstation signing public keys.
     * @param lastSeq `last_seq[kid]`, or null when nothing has been accepted for that kid.
     * @param now epoch seconds.
     * @return the opened kid and the plaintext fields.
     * @throws PushRejected for every rejection — malformed input, unknown kid, bad signature,
     * decrypt failure, unsupported version, bad plaintext, replay (seq <= last_seq), and
     * staleness (> 24 h).
     */
    fun open(
        transport: String,
        devicePriv: ByteArray,
        devicePub: ByteArray,
        workstations: List<ByteArray>,
        lastSeq: (kid: ByteArray) -> Long?,
        now: Long,
    ): Pair<ByteArray, PushPlaintext> {
        // Outer envelope parse — the CBOR item must consume the whole bundle.
        val b = b64urlDecode(transport) ?: reject(PushReject.Malformed)
        val env = try {
            val (v, consumed) = Cbor.decode(b)
            // A reject thrown inside this try is PushRejected, not Cbor.Malformed, so it passes
            // through the catch unchanged.
            if (consumed != b.size) reject(PushReject.Malformed)
            v
        } catch (_: Cbor.Malformed) {
            reject(PushReject.Malformed)
        }

        val version = env["v"]?.long ?: reject(PushReject.Malformed)
        val kidBytes = env["kid"]?.bytes ?: reject(PushReject.Malformed)
        val enc = env["enc"]?.bytes ?: reject(PushReject.Malformed)
        val ct = env["ct"]?.bytes ?: reject(PushReject.Malformed)
        val sig = env["sig"]?.bytes ?: reject(PushReject.Malformed)

        // Version and fixed field widths (kid/enc/sig = 16/65/64 bytes), before any key use.
        if (version != 1L) reject(PushReject.UnsupportedVersion)
        // 16 matches the kid() output, 65 is an uncompressed P-256 encapsulated key, and 64 is raw
        // r || s.
        if (kidBytes.size != 16 || enc.size != 65 || sig.size != 64) reject(PushReject.Malformed)

        // Step 3 — kid lookup against the workstation signing keys.
        val signingKey = workstations.firstOrNull { kid(it).contentEquals(kidBytes) }
            ?: reject(PushReject.UnknownKid)

        // Step 4 — verify sig over LABEL || kid || enc || ct, before any decrypt.
        if (!verify(signingKey, LABEL + kidBytes + enc + ct, sig)) reject(PushReject.BadSignature)

        // Step 5 — HPKE decrypt, info = LABEL || kid.
        val plainBytes = try {
            // Decryption runs only after the signature check, so unsigned input never reaches the
            // device private key.
            val recipient = decrypter(devicePriv, devicePub)
            // The info binds the kid, so a ciphertext made for one kid does not open under
            // another.
            recipient.decrypt(enc + ct, LABEL + kidBytes)
        } catch (_: Exception) {
            // Failures while building the key are also reported as DecryptFailed.
            reject(PushReject.DecryptFailed)
        }

        // Step 6 — decrypted plaintext parse; every field is required with its type.
        val p = try {
            val (v, consumed) = Cbor.decode(plainBytes)
            // Bytes after the CBOR item must be zero padding.
            if (plainBytes.drop(consumed).any { it.toInt() != 0 }) reject(PushReject.BadPlaintext)
            PushPlaintext(
                v = v["v"]?.long ?: reject(PushReject.BadPlaintext),
                deliveryId = v["delivery_id"]?.text ?: reject(PushReject.BadPlaintext),
                orchestratorId = v["orchestrator_id"]?.text ?: reject(PushReject.BadPlaintext),
                severity = v["severity"]?.text ?: reject(PushReject.BadPlaintext),
                title = v["title"]?.text ?: reject(PushReject.BadPlaintext),
                body = v["body"]?.text ?: reject(PushReject.BadPlaintext),
                ts = v["ts"]?.long ?: reject(PushReject.BadPlaintext),
                seq = (v["seq"] as? Cbor.UInt)?.v ?: reject(PushReject.BadPlaintext),
            )
        } catch (_: Cbor.Malformed) {
            reject(PushReject.BadPlaintext)
        }
        // The inner version must be 1 as well.
        if (p.v != 1L) reject(PushReject.BadPlaintext)

        // Step 7 — replay: require seq > last_seq[kid].
        lastSeq(kidBytes)?.let { last -> if (p.seq <= last) reject(PushReject.Replay) }

        // Step 8 — freshness: now − ts > MAX_AGE_SECS → reject.
        if (now - p.ts > MAX_AGE_SECS) reject(PushReject.Stale)

        // open only reads last_seq; the caller must record p.seq for this kid, or the replay check
        // will not advance.
        return kidBytes to p
    }
}
