package com.evdedex.devctl

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Plays JavaScript's part: modules by name through the app's reactHost, their promises and events. */
class Js(app: Any = RuntimeEnvironment.getApplication()) {
    val host: ReactHost = (app as ReactApplication).reactHost

    /** A rejected promise, as JavaScript sees it. */
    class Rejected(val code: String, message: String?) : Exception("$code: $message")

    @Suppress("UNCHECKED_CAST")
    fun <T> module(name: String): T = host.getNativeModule(name) as T

    /** What the promise handed to [call] resolved with; a rejection is thrown as [Rejected]. */
    fun await(call: (Promise) -> Unit): Any? {
        val settled = CompletableFuture<Any?>()
        call(object : Promise {
            override fun resolve(value: Any?) { settled.complete(value) }
            override fun reject(code: String, message: String?, throwable: Throwable?) {
                settled.completeExceptionally(Rejected(code, message))
            }
        })
        return try { settled.get(30, TimeUnit.SECONDS) } catch (e: ExecutionException) { throw e.cause!! }
    }

    /** Each payload of the named event, in the order it arrives. */
    fun events(name: String): LinkedBlockingQueue<ReadableMap> =
        LinkedBlockingQueue<ReadableMap>().also { queue -> host.addEventListener(name) { queue.add(it[0] as ReadableMap) } }
}
