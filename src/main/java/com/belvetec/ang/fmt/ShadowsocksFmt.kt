/*
 * Reads and writes Shadowsocks links; the legacy whole-base64 form is first rewritten into the
 * SIP002 shape, so both forms go through FmtBase.split.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.Utils

object ShadowsocksFmt {
    /**
     * SIP002 (userinfo base64 "method:password", or plain for 2022 ciphers) and the legacy form
     * that base64-encodes the whole "method:password@host:port".
     */
    fun parse(link: String): ProfileItem? {
        val body = link.substringAfter("://")
        val main = body.substringBefore('#')
        // Without '@' before the name, the part before '#' is base64 of
        // "method:password@host:port"; it is decoded and the name is attached again.
        val text = if ('@' in main) body else Utils.decode(main) + "#" + body.substringAfter('#', "")
        val l = FmtBase.split("ss://$text") ?: return null
        // An account already holding ':' is plain; otherwise it is decoded as base64 of
        // "method:password".
        val user = if (':' in l.user) l.user else Utils.decode(l.user)
        // No separator, or an empty method such as ":pw", means the account could not be read.
        if (':' !in user || user.startsWith(':')) return null
        // The split is at the first ':', so the password may itself contain ':'.
        return ProfileItem(
            EConfigType.SHADOWSOCKS, remarks = l.name, server = l.host, serverPort = l.port,
            method = user.substringBefore(':'), password = user.substringAfter(':'),
        )
    }

    /** 2022 ciphers keep the account plain (percent-escaped), as their link form asks. */
    fun toUri(p: ProfileItem): String = "${p.method}:${p.password}".let { account ->
        FmtBase.join(if (p.method.orEmpty().startsWith("2022-")) account else FmtBase.base64(account), p)
    }
}
