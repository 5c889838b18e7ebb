package com.evdedex.devctl.ssh

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import java.security.SecureRandom

/**
 * This device's SSH user identity.
 *
 * The raw ed25519 seed is never written to disk in the clear: [KeystoreSealer]
 * seals it with an Android Keystore key. The public key is kept in plaintext
 * (it is public by definition) so callers can read it without unwrapping the seed.
 */
internal class DeviceKeyStore(private val ctx: Context) {

    private val sealer = KeystoreSealer(WRAP_ALIAS)
    /**
     * Context returns the same SharedPreferences instance for a given name, so fetching it on each
     * access is cheap.
     */
    private val prefs: SharedPreferences get() = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The raw 32-byte Ed25519 public key, or null if [ensure] has never run. */
    fun publicKey(): ByteArray? =
        prefs.getString("pub", null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    /** Create-if-absent. Returns the raw 32-byte public key. Idempotent; serialized
     *  so two concurrent callers can never race two different seeds in. */
    @Synchronized
    fun ensure(): ByteArray {
        // A public key without a wrapped seed is treated as incomplete, and a fresh pair
        // overwrites both entries.
        publicKey()?.let { existing ->
            if (prefs.contains("wrapped_seed")) return existing // intact pair
        }
        // Generate the ed25519 keypair from a fresh random 32-byte seed (BC keygen).
        val seed = ByteArray(32)
        // 32 bytes is the Ed25519 seed size.
        SecureRandom().nextBytes(seed)
        return try {
            val pub = Ed25519PrivateKeyParameters(seed, 0)
                .generatePublicKey().encoded // 32 raw bytes
            // commit(): written synchronously before the key is handed out.
            prefs.edit()
                .putString("wrapped_seed", sealer.seal(seed))
                .putString("pub", Base64.encodeToString(pub, Base64.NO_WRAP))
                .commit()
            pub
        } finally {
            seed.fill(0) // zero the raw seed buffer
        }
    }

    /** Unwrap the 32-byte seed into a transient buffer. [ensure] must have run. */
    fun unwrapSeed(): ByteArray {
        val blob = prefs.getString("wrapped_seed", null)
            ?: throw IllegalStateException("no device key")
        // The caller owns the returned buffer and should zero it, as deviceKeyProvider does.
        return sealer.open(blob)
    }

    /** Drop the wrapped seed + its Keystore key and clear the public key.
     *  commit() so the clear is written synchronously. */
    @Synchronized
    fun forget() {
        // clear() removes both "pub" and "wrapped_seed". The Keystore key is deleted only after
        // the blob it opens is gone.
        prefs.edit().clear().commit()
        sealer.delete()
    }

    companion object {
        /**
         * Renaming either constant orphans the stored key, and ensure() would then create a new
         * device identity.
         */
        const val PREFS = "devctl_device_ssh_key"
        const val WRAP_ALIAS = "devctl_device_ssh_seed_wrap"
    }
}
