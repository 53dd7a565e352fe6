/*
 * Events a server delay test emits: a result per server, progress text and one finish status.
 */
package com.belvetec.ang.dto

import java.io.Serializable

/** What a server delay test reports while it runs. */
sealed class RealPingEvent : Serializable {
    /** A delay in ms for one server; -1 when it failed. */
    data class Result(val guid: String, val value: Long, val method: String) : RealPingEvent()

    data class Progress(val text: String) : RealPingEvent()

    /** "0" when every server was tested, "-1" when cancelled. */
    data class Finish(val status: String) : RealPingEvent()
}
