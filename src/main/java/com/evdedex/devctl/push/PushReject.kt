package com.evdedex.devctl.push

/** Push reject reasons with their wire names. */
enum class PushReject(val wire: String) {
    /**
     * The wire strings are the external names and must stay stable.
     */
    Malformed("malformed"),
    UnsupportedVersion("unsupported_version"),
    UnknownKid("unknown_kid"),
    BadSignature("bad_signature"),
    DecryptFailed("decrypt_failed"),
    BadPlaintext("bad_plaintext"),
    Replay("replay"),
    Stale("stale"),
}
