package com.belvetec.ang.subscription

import java.net.URI

object ServiceSubscription {
    const val HOST = "sub.vpn-service.example"
    const val BACKUP_HOST = "link.vpn-service.example"
    const val ACCOUNT = "https://account.vpn-service.example"
    private val path = Regex("^/([A-Za-z0-9_-]{8,64})/?$")
    // Hosts accepted for login links, tried in this order as subscription endpoints.
    val HOSTS = listOf(HOST, BACKUP_HOST, "sub.mirror-a.example", "sub.mirror-b.example", "proxy.vpn-service.example")

    fun loginCode(value: String?): String? = runCatching {
        val text = value ?: return null
        // The length cap rejects oversized input before trimming and parsing.
        if (text.length > 16 * 1024) return null
        val raw = text.trim()
        if (raw.any(Char::isWhitespace)) return null
        val uri = URI(raw)
        // Only https links on a known host and the default port, without user info, are accepted.
        if (!"https".equals(uri.scheme, true) || HOSTS.none { it.equals(uri.host, true) } || uri.rawUserInfo != null || uri.port !in listOf(-1, 443)) return null
        // The code is one path segment of 8 to 64 letters, digits, "_" or "-", with an optional
        // trailing slash; any query is ignored.
        path.matchEntire(uri.rawPath)?.groupValues?.get(1)
    }.getOrNull()

    /**
     * Links from any accepted host map to the same primary-host URL.
     */
    fun normalize(value: String?): String? = loginCode(value)?.let { "https://$HOST/$it" }

    /**
     * Each host is tried in the same order with the one code.
     */
    fun endpoints(value: String?): List<String> {
        val code = loginCode(value) ?: return emptyList()
        return HOSTS.map { "https://$it/$code" }
    }

    fun valid(value: String?): Boolean = normalize(value) != null

    fun canWrite(id: String, subscriptions: List<Pair<String, String>>, staged: Set<String> = emptySet()): Boolean =
        // Writing is refused while another subscription with a url exists that is not staged.
        id in staged || subscriptions.none { (other, url) -> other != id && url.isNotBlank() && other !in staged }

    /**
     * Prefers the selected id when its url is valid, else the first valid one; null when none is
     * valid.
     */
    fun retainedId(subscriptions: List<Pair<String, String>>, selected: String?): String? =
        subscriptions.firstOrNull { it.first == selected && valid(it.second) }?.first
            ?: subscriptions.firstOrNull { valid(it.second) }?.first
}
