package com.belvetec.ang.lte

import com.google.gson.JsonParser
import com.belvetec.ang.util.SubscriptionUsage

object LteEntitlement {
    /**
     * A missing or non-positive expiry never counts as expired; an expiry equal to now does.
     */
    fun expired(usage: String?, nowSeconds: Long = System.currentTimeMillis() / 1000L): Boolean =
        SubscriptionUsage.parse(usage).expire?.let { it > 0 && it <= nowSeconds } == true

    // Rank-1 entries only need a subscription when one of the LTE meta flags is set to 1.
    fun requiresSubscription(name: String, raw: String?): Boolean {
        if (LteCatalog.rank(name) != 1) return true
        // Unparseable JSON or a missing meta object yields false, so no subscription is required.
        return runCatching {
            JsonParser.parseString(raw).asJsonObject.getAsJsonObject("meta").let { meta ->
                listOf("lteManual", "lteDeviceAuto", "lteHysteriaAuto")
                    .any { meta?.get(it)?.asInt == 1 }
            }
        }.getOrDefault(false)
    }

    fun allowed(
        required: Boolean,
        accountExists: Boolean,
        usage: String?,
        nowSeconds: Long = System.currentTimeMillis() / 1000L
    ): Boolean = !required || (accountExists && !expired(usage, nowSeconds))

    // Keeps the previous expiry when the incoming usage string has none.
    fun mergeUsage(previous: String?, incoming: String?): String? {
        if (incoming.isNullOrBlank()) return previous
        val expire = SubscriptionUsage.parse(previous).expire
        // Example: previous expiry 100 and incoming "x" with no expiry gives "x; expire=100".
        if (expire == null || SubscriptionUsage.parse(incoming).expire != null) return incoming
        return "$incoming; expire=$expire"
    }
}
