/*
 * Reads and writes VLESS links: the account part is the user id, kept in password, and the
 * transport keys come from FmtBase.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType

object VlessFmt {
    fun parse(link: String): ProfileItem? {
        // With no security in the query the item's security stays empty.
        val l = FmtBase.split(link) ?: return null
        return ProfileItem(EConfigType.VLESS, remarks = l.name, server = l.host, serverPort = l.port, password = l.user)
            .also { FmtBase.readStream(it, l.query, "") }
    }

    /**
     * encryption=none is always written first, ahead of the transport keys.
     */
    fun toUri(p: ProfileItem): String =
        FmtBase.join(p.password, p, listOf("encryption" to "none") + FmtBase.streamQuery(p))
}
