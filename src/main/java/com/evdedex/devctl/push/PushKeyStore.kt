/*
 * Stores the device's P-256 key pair and the pinned workstation keys in private SharedPreferences,
 * sealing the private scalar and a JSON state blob with KeystoreSealer. open rejects with
 * DecryptFailed unless ensureDeviceKey has already stored a key pair. open hands the per-kid
 * "last_seq" watermark to PushEnvelope.open, then saves the accepted seq. Synchronized methods
 * keep each read-modify-write of the state whole on one instance.
 */
package com.evdedex.devctl.push

import android.content.Context
import android.content.SharedPreferences
import com.evdedex.devctl.ssh.KeystoreSealer
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import org.json.JSONObject

/**
 * Persistent push-decryption identity:
 *
 *  - the device key pair (uncompressed public point = `device_pub`;
 *    private scalar sealed with the Android Keystore),
 *  - the pinned workstation signing pubkeys ("ws"),
 *  - per-kid replay watermark ("last_seq") for `PushEnvelope.open`,
 *    saved with every accepted envelope.
 */
class PushKeyStore(ctx: Context) {

    private val prefs: SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val sealer = KeystoreSealer(WRAP_ALIAS)

    /** 32-byte big-endian scalar right-aligned (zero-padded). */
    private fun fixed32(n: BigInteger): ByteArray {
        // toByteArray is two's-complement, so a scalar with its top bit set comes back as 33 bytes
        // with a leading zero sign byte, which is trimmed; a 31-byte value gets one leading zero
        // byte.
        val raw = n.toByteArray()
        if (raw.size == 32) return raw
        if (raw.size > 32) return raw.copyOfRange(raw.size - 32, raw.size)
        val out = ByteArray(32)
        System.arraycopy(raw, 0, out, 32 - raw.size, raw.size)
        return out
    }

    /** `device_pub` (base64url uncompressed point), generating the keypair on first use. */
    @Synchronized
    fun ensureDeviceKey(): String {
        val have = prefs.getString("device_pub", null)
        // A stored public key without its sealed private half falls through to regeneration,
        // overwriting both entries.
        if (have != null && prefs.contains("device_priv")) return have
        val gen = KeyPairGenerator.getInstance("EC")
        gen.initialize(ECGenParameterSpec("secp256r1"))
        val kp = gen.generateKeyPair()
        val pub = kp.public as ECPublicKey
        // Uncompressed point: the 0x04 prefix, then 32-byte X and Y, 65 bytes in all.
        val xy = byteArrayOf(0x04) + fixed32(pub.w.affineX) + fixed32(pub.w.affineY)
        val priv = fixed32((kp.private as ECPrivateKey).s)
        val pub64: String
        try {
            pub64 = PushEnvelope.b64url(xy)
            prefs.edit()
                .putString("device_priv", sealer.seal(priv))
                .putString("device_pub", pub64)
                .commit()
        } finally {
            // Wipes the raw scalar even when sealing or the commit throws.
            priv.fill(0)
        }
        return pub64
    }

    private fun state(): JSONObject {
        val sealed = prefs.getString("state", null)
        return if (sealed != null) {
            // Both maps live in one sealed JSON string; when none is stored, both start empty.
            JSONObject(String(sealer.open(sealed), Charsets.UTF_8))
        } else {
            JSONObject().put("ws", JSONObject()).put("last_seq", JSONObject())
        }
    }

    private fun save(state: JSONObject) {
        prefs.edit().putString("state", sealer.seal(state.toString().toByteArray(Charsets.UTF_8))).commit()
    }

    /** Pin a workstation signing pubkey. Returns its kid. */
    @Synchronized
    fun registerWorkstation(signingPubB64: String): String {
        val raw = PushEnvelope.b64urlDecode(signingPubB64)
            ?: throw PushRejected(PushReject.Malformed)
        try { PushEnvelope.ecPublicKey(raw) } catch (_: Exception) {
            throw PushRejected(PushReject.Malformed)
        }
        // The kid comes from the key bytes, so pinning the same key again overwrites its entry and
        // keeps its watermark.
        val kid = PushEnvelope.b64url(PushEnvelope.kid(raw))
        val st = state()
        st.getJSONObject("ws").put(kid, signingPubB64)
        save(st)
        return kid
    }

    @Synchronized
    fun forgetWorkstation(kid: String) {
        val st = state()
        st.getJSONObject("ws").remove(kid)
        // Dropping the watermark too means a key that is pinned again starts with no last_seq.
        st.getJSONObject("last_seq").remove(kid)
        save(st)
    }

    /** Decrypt + replay-check + watermark-advance one envelope. */
    @Synchronized
    fun open(transport: String, now: Long = System.currentTimeMillis() / 1000): PushPlaintext {
        val st = state()
        val ws = st.getJSONObject("ws")
        val last = st.getJSONObject("last_seq")
        // Stored keys that fail to decode are left out of the candidates.
        val pubs = ws.keys().asSequence().mapNotNull { k -> PushEnvelope.b64urlDecode(ws.getString(k)) }.toList()
        val devPubB64 = prefs.getString("device_pub", null)
            ?: throw PushRejected(PushReject.DecryptFailed)
        val devPub = PushEnvelope.b64urlDecode(devPubB64)
            ?: throw PushRejected(PushReject.DecryptFailed)
        val privSealed = prefs.getString("device_priv", null)
            ?: throw PushRejected(PushReject.DecryptFailed)
        val device = sealer.open(privSealed)
        val opened: Pair<ByteArray, PushPlaintext> = try {
            PushEnvelope.open(transport, device, devPub, pubs, { k: ByteArray ->
                val key = PushEnvelope.b64url(k)
                // The watermark is looked up by base64url kid and is null for a kid never
                // accepted.
                if (last.has(key)) last.getLong(key) else null
            }, now)
        } finally {
            device.fill(0)
        }
        val (kid, pt) = opened
        // Reached only when PushEnvelope.open returned, so a thrown rejection leaves the stored
        // watermark untouched.
        last.put(PushEnvelope.b64url(kid), pt.seq)
        save(st)
        return pt
    }

    companion object {
        const val PREFS = "devctl_push_keys"
        const val WRAP_ALIAS = "devctl_push_keys_wrap"
    }
}
