/*
 * Exception carrying a PushReject, with its wire name as message.
 */
package com.evdedex.devctl.push

class PushRejected(val reason: PushReject) : Exception(reason.wire)
