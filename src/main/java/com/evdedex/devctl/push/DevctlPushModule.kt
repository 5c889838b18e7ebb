package com.evdedex.devctl.push

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.evdedex.devctl.codegen.NativeDevctlPushSpec
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The native push surface: the device key, workstation registration, and opening push envelopes.
 * Every method returns a promise; a [PushRejected] rejects with its reason's wire code, any other
 * failure with `error`.
 *
 * Work runs on a single background executor so it blocks neither the UI nor JS.
 */
class DevctlPushModule(ctx: ReactApplicationContext) : NativeDevctlPushSpec(ctx) {
    private val store = PushKeyStore(ctx)
    /**
     * A single thread runs this module's store calls one at a time, in the order JS issued them.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    private fun run(
        promise: Promise,
        f: () -> Any?,
    ) = io.execute {
        try {
            // The promise is settled from the executor thread.
            promise.resolve(f())
        } catch (e: PushRejected) {
            // Code and message are both the wire code, so JS can match on either.
            promise.reject(e.reason.wire, e.reason.wire, e)
        } catch (e: Exception) {
            // Any other failure, PushKeyStore errors included, reaches JS as error, and its
            // message may be null.
            promise.reject("error", e.message, e)
        }
    }

    override fun ensureDeviceKey(promise: Promise) = run(promise) { store.ensureDeviceKey() }

    override fun registerWorkstation(
        signingPublicKey: String,
        promise: Promise,
    ) = run(promise) { store.registerWorkstation(signingPublicKey) }

    override fun forgetWorkstation(
        kid: String,
        promise: Promise,
    ) = run(promise) {
        store.forgetWorkstation(kid)
        // Forgetting has no result, so the promise resolves with null.
        null
    }

    override fun openPush(
        envelope: String,
        promise: Promise,
    ) = run(promise) {
        val p = store.open(envelope)
        Arguments.createMap().apply {
            putString("title", p.title)
            putString("body", p.body)
            putString("severity", p.severity)
            putString("deliveryId", p.deliveryId)
            putString("orchestratorId", p.orchestratorId)
            // JS numbers are doubles, so ts and seq above 2^53 lose precision.
            putDouble("ts", p.ts.toDouble())
            putDouble("seq", p.seq.toDouble())
        }
    }

    override fun invalidate() {
        // Queued work still finishes, but run() after this throws RejectedExecutionException.
        io.shutdown()
        super.invalidate()
    }
}
