package com.belvetec.ang.dto

/**
 * A subscription download. httpPort (with its credentials) names a local HTTP proxy to go
 * through, 0 for none; lteProxyPort does the same for an LTE reserve's probe proxy.
 */
data class UrlContentRequest(
    val url: String,
    val timeout: Int,
    val httpPort: Int,
    val proxyUsername: String?,
    val proxyPassword: String?,
    val userAgent: String,
    val hwid: String?,
    val followRedirects: Boolean,
    val lteProxyPort: Int = 0,
    val lteProxyUser: String? = null,
    val lteProxyAuth: String? = null,
)
