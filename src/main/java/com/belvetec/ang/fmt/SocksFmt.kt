/*
 * Reads and writes SOCKS links whose account, optional in both directions, is stored as username
 * and password.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.Utils

object SocksFmt {
    /** Also "socks4://" and "socks5://"; the account (base64 "user:pass", or plain) is optional. */
    fun parse(link: String): ProfileItem? {
        val l = FmtBase.split(link, needUser = false) ?: return null
        // An empty account stays empty; one without ':' is decoded as base64 of "user:pass".
        val user = if (':' in l.user || l.user.isEmpty()) l.user else Utils.decode(l.user)
        // "user" with no ':' gives that username and a null password; empty parts become null.
        return ProfileItem(
            EConfigType.SOCKS, remarks = l.name, server = l.host, serverPort = l.port,
            username = user.substringBefore(':').ifEmpty { null }, password = user.substringAfter(':', "").ifEmpty { null },
        )
    }

    /**
     * With no username the link has no account; otherwise the pair is base64-encoded, with an
     * empty password if none is set.
     */
    fun toUri(p: ProfileItem): String =
        FmtBase.join(if (p.username.isNullOrEmpty()) null else FmtBase.base64("${p.username}:${p.password.orEmpty()}"), p)
}
