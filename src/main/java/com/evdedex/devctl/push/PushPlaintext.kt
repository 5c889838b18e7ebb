package com.evdedex.devctl.push

/** Accepted push payload. */
data class PushPlaintext(
    val v: Long,
    val deliveryId: String,
    val orchestratorId: String,
    val severity: String,
    val title: String,
    val body: String,
    val ts: Long,
    val seq: Long,
)
