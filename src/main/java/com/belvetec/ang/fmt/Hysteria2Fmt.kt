package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType

object Hysteria2Fmt {
    /** Also "hy2://". Hysteria 2 always runs over TLS; salamander is its only obfuscation. */
    fun parse(link: String): ProfileItem? {
        // The password is optional, so a link without '@' still parses, with an empty password.
        val l = FmtBase.split(link, needUser = false) ?: return null
        val q = l.query
        // Security is always tls, whatever the query says; an obfs-password is kept only when obfs
        // is salamander.
        return ProfileItem(
            EConfigType.HYSTERIA2, remarks = l.name, server = l.host, serverPort = l.port, password = l.user,
            security = "tls", sni = q["sni"], insecure = q["insecure"]?.let { it == "1" || it == "true" },
            obfsPassword = q["obfs-password"]?.takeIf { q["obfs"] == "salamander" },
            pinSHA256 = q["pinSHA256"], portHopping = q["mport"],
        )
    }

    fun toUri(p: ProfileItem): String = FmtBase.join(
        p.password, p, listOf(
            "sni" to p.sni, "insecure" to if (p.insecure == true) "1" else null,
            "obfs" to if (p.obfsPassword.isNullOrEmpty()) null else "salamander", "obfs-password" to p.obfsPassword,
            "pinSHA256" to p.pinSHA256, "mport" to p.portHopping,
        )
    )
}
