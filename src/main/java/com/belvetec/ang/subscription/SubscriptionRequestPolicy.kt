/*
 * Chooses the User-Agent for subscription requests: the subscription's own value, else the global
 * one, else a versioned default.
 */
package com.belvetec.ang.subscription

object SubscriptionRequestPolicy {
    const val ACCEPT = "application/json, text/plain"

    fun defaultUserAgent(version: String): String = "Happ/1.0 ExampleVPN/$version (Android)"
    fun isLegacyDefault(value: String?): Boolean =
        value != null && value.matches(Regex("ExampleVPN/[0-9]+(?:\\.[0-9]+)*/Android"))

    /**
     * A value that matches the legacy default pattern is replaced by the current default, even
     * when it was set for the subscription itself.
     */
    fun userAgent(subscription: String?, global: String?, version: String): String =
        (subscription?.takeIf { it.isNotBlank() }
            ?: global?.takeIf { it.isNotBlank() })
            ?.takeUnless(::isLegacyDefault)
            ?: defaultUserAgent(version)
}
