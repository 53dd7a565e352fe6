/*
 * Allows one switch at a time: begin returns null while one is active, otherwise a new ticket, and
 * complete clears the switch only for the current ticket.
 */
package com.belvetec.ang.util

class ServerSwitchGuard {
    var active: Boolean = false
        private set

    var ticket: Long = 0L
        private set

    fun begin(): Long? {
        if (active) return null
        active = true
        ticket += 1L
        return ticket
    }

    fun complete(expectedTicket: Long = ticket): Boolean {
        if (!active || expectedTicket != ticket) return false
        active = false
        return true
    }
}
