package com.belvetec.ang.util

import com.belvetec.ang.dto.SubscriptionResponse
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.settings.ProviderIdentity
import com.belvetec.ang.subscription.SubscriptionFallback
import com.belvetec.ang.subscription.SubscriptionRequestPolicy
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

object HttpUtil {
    /** Downloads a subscription, trying its hosts in order; throws when none answers. */
    fun getSubscriptionResponse(request: UrlContentRequest): SubscriptionResponse {
        // An LTE reserve's probe proxy wins over the running connection's inbound.
        val lte = request.lteProxyPort > 0
        val port = if (lte) request.lteProxyPort else request.httpPort
        val user = if (lte) request.lteProxyUser else request.proxyUsername
        val password = if (lte) request.lteProxyAuth else request.proxyPassword
        val client = OkHttpClient.Builder()
            .callTimeout(request.timeout.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(request.followRedirects)
            .apply {
                if (port > 0) proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
                if (port > 0 && !user.isNullOrEmpty() && password != null) proxyAuthenticator { _, response ->
                    // Answered once: a second challenge means the account was refused.
                    response.request.takeIf { it.header("Proxy-Authorization") == null }?.newBuilder()
                        ?.header("Proxy-Authorization", Credentials.basic(user, password))?.build()
                }
            }.build()
        // Scoped by the primary URL, so every mirror of one provider sees the same id.
        val hwid = request.hwid?.let { ProviderIdentity.scoped(it, request.url) }
        return SubscriptionFallback.fetch(request.url) { endpoint ->
            val call = Request.Builder().url(endpoint)
                .header("User-Agent", request.userAgent)
                .header("Accept", SubscriptionRequestPolicy.ACCEPT)
                .apply { hwid?.let { header("x-hwid", it) } }
                .build()
            client.newCall(call).execute().use { response ->
                if (!response.isSuccessful) throw SubscriptionFallback.HttpFailure(response.code)
                SubscriptionResponse(
                    response.body.string(),
                    response.header("subscription-userinfo"),
                    response.header("profile-title"),
                )
            }
        }
    }
}
