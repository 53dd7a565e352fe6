/*
 * Reads and writes Trojan links: the account part is the password, and the query carries the
 * shared transport and TLS keys.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType

object TrojanFmt {
    /** Trojan runs over TLS unless the link names another security. */
    fun parse(link: String): ProfileItem? {
        // A link without an account is refused, since split needs one by default.
        val l = FmtBase.split(link) ?: return null
        return ProfileItem(EConfigType.TROJAN, remarks = l.name, server = l.host, serverPort = l.port, password = l.user)
            .also { FmtBase.readStream(it, l.query, "tls") }
    }

    fun toUri(p: ProfileItem): String = FmtBase.join(p.password, p, FmtBase.streamQuery(p))
}
