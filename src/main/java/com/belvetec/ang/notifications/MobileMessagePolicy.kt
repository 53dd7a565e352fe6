/*
 * Turns a raw JSON feed into a checked MobileBatch and decides which messages still apply. parse
 * rejects the whole batch via require if any limit fails, and current then checks each message
 * against that batch's subscription expiry and promo keys.
 */
package com.belvetec.ang.notifications

import com.google.gson.JsonParser
import java.net.URI

object MobileMessagePolicy {
    val categories = setOf("system", "subscription", "news", "promo")

    // Falls back to the home page unless the link is a plain https link to a trusted host
    fun safeAction(url: String): String = runCatching {
        val uri = URI(url)
        val ok = uri.scheme == "https" && uri.host in listOf("service.example", "mirror.example") &&
            (uri.port == -1 || uri.port == 443) && uri.rawUserInfo == null && url.length <= 1000
        if (ok) url else "https://service.example/"
    }.getOrDefault("https://service.example/")

    fun parse(raw: String, previousCursor: Long): MobileBatch {
        // Size is measured in encoded bytes, not characters.
        require(raw.toByteArray().size <= 512 * 1024)
        val root = JsonParser.parseString(raw).asJsonObject
        val cursor = root["cursor"].asLong
        // Equal cursors are accepted, so a repeated page still parses.
        require(cursor >= previousCursor)
        val server = root["server_time"].asLong
        val arr = root["items"].asJsonArray
        require(arr.size() <= 100)
        val items = arr.map {
            val item = it.asJsonObject
            // A required field missing from an item makes the whole parse throw; only event_key
            // may be absent.
            MobileMessage(item["id"].asLong, item["category"].asString, item["title"].asString, item["body"].asString, safeAction(item["action_url"].asString), item["created_at"].asLong, item["expires_at"].asLong, false, item["event_key"]?.asString ?: "")
        }
        require(items.map { it.id }.distinct().size == items.size)
        items.forEach {
            // Ids must lie in (previousCursor, cursor]: with 10 and 15, ids 11 through 15 pass.
            require(it.id > previousCursor && it.id <= cursor && it.category in categories)
            // Counting code points makes an emoji count as one, unlike length.
            require(it.title.codePointCount(0, it.title.length) <= 120 && it.body.codePointCount(0, it.body.length) <= 4000)
            require(it.createdAt > 0 && it.expiresAt > it.createdAt && it.eventKey.length <= 200)
        }
        val activePromoKeys = root["active_promo_keys"]?.asJsonArray?.map { it.asString }?.toSet() ?: emptySet()
        require(activePromoKeys.size <= 101 && activePromoKeys.all { it.length <= 200 })
        // Without allowed_categories every known category is allowed; unknown names fail the next
        // check.
        val allowedCategories = root["allowed_categories"]?.asJsonArray?.map { it.asString }?.toSet() ?: categories
        require(allowedCategories.all { it in categories })
        return MobileBatch(items, cursor, root["has_more"]?.asBoolean ?: false, server, root["subscription_expires_at"]?.asLong ?: 0, activePromoKeys, allowedCategories)
    }

    fun current(message: MobileMessage, batch: MobileBatch): Boolean = when {
        message.category == "subscription" -> message.expiresAt == batch.subscriptionExpiresAt
        // Subscription is checked first, so a subscription message keeps the expiry rule even with
        // a promo key.
        message.eventKey.startsWith("promo:") || message.eventKey.startsWith("active-discount:") -> message.eventKey in batch.activePromoKeys
        else -> true
    }
}
