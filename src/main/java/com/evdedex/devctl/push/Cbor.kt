package com.evdedex.devctl.push

/**
 * A small, hardened DEFINITE-LENGTH CBOR (RFC 8949) decoder: maps with text keys,
 * unsigned/negative integers, byte/text strings, and arrays.
 *
 * Indefinite lengths, CBOR tags, floats and simple values are rejected with [Malformed].
 * [MAX_DEPTH] caps nesting so a hostile blob can't blow the stack.
 */
sealed class Cbor {
    data class UInt(val v: Long) : Cbor()

    data class NInt(val v: Long) : Cbor() // encodes -1-v on the wire

    class Bytes(val v: ByteArray) : Cbor()

    data class Text(val v: String) : Cbor()

    data class Arr(val v: List<Cbor>) : Cbor()

    data class Map(val v: List<Pair<String, Cbor>>) : Cbor()

    /**
     * Only a Map answers lookups; other items and absent keys give null. With duplicate keys, the
     * first one wins.
     */
    operator fun get(key: String): Cbor? = (this as? Map)?.v?.firstOrNull { it.first == key }?.second

    /**
     * Both integer kinds already hold their signed value, e.g. NInt from wire argument 9 reads as
     * -10.
     */
    val long: Long?
        get() =
            when (this) {
                is UInt -> v
                is NInt -> v
                else -> null
            }

    val bytes: ByteArray?
        get() = (this as? Bytes)?.v

    val text: String?
        get() = (this as? Text)?.v

    /** Thrown on any malformed / unsupported / truncated input — the caller treats it as fail-closed. */
    class Malformed : Exception()

    companion object {
        /** Decode a single CBOR item from [b] and return it plus the number of bytes consumed. */
        fun decode(b: ByteArray): Pair<Cbor, Int> {
            val r = Reader(b)
            val v = r.item(0)
            // The byte count lets callers detect trailing data, which decode itself accepts.
            return v to r.pos
        }

        private const val MAX_DEPTH = 16
    }

    private class Reader(val b: ByteArray) {
        var pos = 0

        fun byte(): Int {
            if (pos >= b.size) throw Malformed()
            return b[pos++].toInt() and 0xff
        }

        fun take(n: Int): ByteArray {
            if (n < 0 || pos + n > b.size) throw Malformed()
            return b.copyOfRange(pos, pos + n).also { pos += n }
        }

        /** Read the unsigned argument for an initial byte whose low 5 bits are [info]. */
        fun arg(info: Int): Long {
            // Arguments 0–23 live in the initial byte itself.
            if (info < 24) return info.toLong()
            if (info == 24) return byte().toLong()
            // 28-30 reserved, 31 = indefinite length — unsupported
            if (info !in 25..27) throw Malformed()
            var v = 0L
            // 25, 26, 27 carry a 2-, 4- or 8-byte big-endian argument
            repeat(1 shl (info - 24)) { v = (v shl 8) or byte().toLong() }
            // Only the 8-byte form can set the sign bit.
            if (v < 0) throw Malformed() // doesn't fit in a Long
            return v
        }

        fun len(info: Int): Int {
            val a = arg(info)
            if (a > b.size - pos) throw Malformed() // can't claim more items/bytes than bytes remain
            // The check above bounds a by the buffer size, so toInt cannot truncate.
            return a.toInt()
        }

        fun item(depth: Int): Cbor {
            // Depth starts at 0, so at most 17 nesting levels decode.
            if (depth > MAX_DEPTH) throw Malformed()
            val initial = byte()
            val major = initial ushr 5
            val info = initial and 0x1f
            return when (major) {
                0 -> UInt(arg(info))
                // arg never exceeds Long.MAX_VALUE, so this cannot overflow. Argument 0 decodes as
                // -1.
                1 -> NInt(-1L - arg(info))
                2 -> Bytes(take(len(info)))
                // Invalid UTF-8 is replaced with U+FFFD, not rejected.
                3 -> Text(String(take(len(info)), Charsets.UTF_8))
                4 -> {
                    // Every item takes at least one byte, so the length check also caps the
                    // element count.
                    val n = len(info)
                    Arr(List(n) { item(depth + 1) })
                }
                5 -> {
                    val n = len(info)
                    Map(
                        List(n) {
                            // One non-text key rejects the whole map.
                            val k = item(depth + 1) as? Text ?: throw Malformed()
                            k.v to item(depth + 1)
                        },
                    )
                }
                else -> throw Malformed() // major 6 (tags) and 7 (simple values, floats, break) unsupported
            }
        }
    }
}
