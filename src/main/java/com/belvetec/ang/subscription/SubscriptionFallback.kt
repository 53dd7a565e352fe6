/*
 * Sends a request to each endpoint derived from a login link, in order, and returns the first
 * success.
 */
package com.belvetec.ang.subscription

import java.io.IOException

object SubscriptionFallback {
    class Rejected(message: String) : IOException(message)
    class HttpFailure(val status: Int) : IOException("Subscription HTTP $status")

    @Throws(IOException::class)
    fun <T> fetch(source: String?, request: (String) -> T): T {
        val endpoints = ServiceSubscription.endpoints(source)
        if (endpoints.isEmpty()) throw Rejected("Subscription destination rejected")
        endpoints.forEachIndexed { index, endpoint ->
            try {
                return request(endpoint)
            } catch (error: IOException) {
                val status = (error as? HttpFailure)?.status
                // Retries after plain IO errors, 5xx statuses or the listed statuses, but never
                // after the last endpoint; for example, a 403 from the first endpoint is rethrown
                // at once.
                val retry = error !is Rejected && (status == null || status >= 500 ||
                    status in listOf(404, 408, 410, 429, 451)) && index < endpoints.lastIndex
                if (!retry) throw error
            }
        }
        throw IOException("Subscription unavailable")
    }
}
