/*
 * Derives a hex SHA-256 digest of the seed and the lowercased host, so hosts that differ only in
 * case give the same value; non-https, hostless or unparsable URLs yield null.
 */
package com.belvetec.ang.settings

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

object ProviderIdentity {
    fun scoped(seed: String, url: String): String? = runCatching {
        val uri = URI(url)
        if (uri.scheme != "https") return null
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return null
        MessageDigest.getInstance("SHA-256").digest("$seed\n${host.lowercase(Locale.ROOT)}".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }.getOrNull()
}
