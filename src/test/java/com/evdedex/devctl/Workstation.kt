package com.evdedex.devctl

import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HpkePublicKey
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.crypto.tink.util.Bytes
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/** The workstation's side, which is not in this project: it signs envelopes and seals them to the device key. */
class Workstation {
    private val keyPair = p256()
    val signingPublic: ByteArray = point(keyPair.public as ECPublicKey)
    val signingPub: String = b64url(signingPublic)
    val kid: ByteArray = MessageDigest.getInstance("SHA-256").digest(signingPublic).copyOf(16)

    /** A `devctl-push/v1` envelope of [plaintext], sealed to [devicePub] and signed; [badSignature] flips a bit of it. */
    fun envelope(devicePub: String, plaintext: Map<String, Any>, version: Long = 1, badSignature: Boolean = false): String {
        val sealed = hpkeTo(devicePub).encrypt(cbor(plaintext), LABEL + kid)
        val enc = sealed.copyOf(65)
        val ct = sealed.copyOfRange(65, sealed.size)
        val sig = Signature.getInstance("SHA256withPLAIN-ECDSA", BouncyCastleProvider()).run {
            initSign(keyPair.private)
            update(LABEL + kid + enc + ct)
            sign()
        }
        if (badSignature) sig[10] = (sig[10].toInt() xor 1).toByte()
        return b64url(cbor(mapOf("v" to version, "kid" to kid, "enc" to enc, "ct" to ct, "sig" to sig)))
    }

    companion object {
        val LABEL = "devctl-push/v1".toByteArray()

        fun p256() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        fun point(key: ECPublicKey) = byteArrayOf(4) + fixed32(key.w.affineX) + fixed32(key.w.affineY)

        private fun fixed32(n: BigInteger) = n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

        fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

        private fun hpkeTo(devicePub: String): HybridEncrypt {
            HybridConfig.register()
            val params = HpkeParameters.builder()
                .setVariant(HpkeParameters.Variant.NO_PREFIX)
                .setKemId(HpkeParameters.KemId.DHKEM_P256_HKDF_SHA256)
                .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
                .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
                .build()
            val key = HpkePublicKey.create(params, Bytes.copyFrom(Base64.getUrlDecoder().decode(devicePub)), null)
            return KeysetHandle.newBuilder().addEntry(KeysetHandle.importKey(key).withRandomId().makePrimary()).build()
                .getPrimitive(RegistryConfiguration.get(), HybridEncrypt::class.java)
        }

        /** Definite-length CBOR of text-keyed maps, integers, text and byte strings. */
        fun cbor(x: Any): ByteArray = when (x) {
            is Int -> cbor(x.toLong())
            is Long -> if (x >= 0) head(0, x) else head(1, -1 - x)
            is ByteArray -> head(2, x.size.toLong()) + x
            is String -> x.toByteArray().let { head(3, it.size.toLong()) + it }
            is Map<*, *> -> x.entries.fold(head(5, x.size.toLong())) { out, (k, v) -> out + cbor(k!!) + cbor(v!!) }
            else -> throw IllegalArgumentException("$x")
        }

        private fun head(major: Int, n: Long): ByteArray =
            if (n < 24) byteArrayOf((major shl 5 or n.toInt()).toByte())
            else byteArrayOf((major shl 5 or 27).toByte()) + ByteArray(8) { (n shr (56 - 8 * it)).toByte() }
    }
}
