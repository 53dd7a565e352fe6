package com.belvetec.ang.notifications

import com.google.gson.JsonParser
import java.net.URI

object MobileMessagePolicy {
    val categories = setOf("system", "subscription", "news", "promo")

    // Falls back to the home page unless the link is a plain https link to a trusted host
    fun safeAction(url: String): String = runCatching {
        val u = URI(url)
        val ok = u.scheme == "https" && u.host in listOf("service.example", "mirror.example") &&
            (u.port == -1 || u.port == 443) && u.rawUserInfo == null && url.length <= 1000
        if (ok) url else "https://service.example/"
    }.getOrDefault("https://service.example/")

    fun parse(raw: String, previousCursor: Long): MobileBatch {
        // The limit counts UTF-8 bytes, not characters.
        require(raw.toByteArray().size <= 512 * 1024)
        val o = JsonParser.parseString(raw).asJsonObject
        val cursor = o["cursor"].asLong
        // An equal cursor is allowed, so an empty batch can repeat it.
        require(cursor >= previousCursor)
        val server = o["server_time"].asLong
        val arr = o["items"].asJsonArray
        require(arr.size() <= 100)
        val items = arr.map {
            val m = it.asJsonObject
            MobileMessage(m["id"].asLong, m["category"].asString, m["title"].asString, m["body"].asString, safeAction(m["action_url"].asString), m["created_at"].asLong, m["expires_at"].asLong, false, m["event_key"]?.asString ?: "")
        }
        require(items.map { it.id }.distinct().size == items.size)
        items.forEach {
            // Ids must fall in (previousCursor, cursor]; previous 10 and cursor 15 allow 11 to 15.
            require(it.id > previousCursor && it.id <= cursor && it.category in categories)
            // Code points are counted, so an emoji surrogate pair counts once.
            require(it.title.codePointCount(0, it.title.length) <= 120 && it.body.codePointCount(0, it.body.length) <= 4000)
            require(it.createdAt > 0 && it.expiresAt > it.createdAt && it.eventKey.length <= 200)
        }
        val activePromoKeys = o["active_promo_keys"]?.asJsonArray?.map { it.asString }?.toSet() ?: emptySet()
        require(activePromoKeys.size <= 101 && activePromoKeys.all { it.length <= 200 })
        // An absent list allows every category; an unknown name rejects the batch.
        val allowedCategories = o["allowed_categories"]?.asJsonArray?.map { it.asString }?.toSet() ?: categories
        require(allowedCategories.all { it in categories })
        return MobileBatch(items, cursor, o["has_more"]?.asBoolean ?: false, server, o["subscription_expires_at"]?.asLong ?: 0, activePromoKeys, allowedCategories)
    }

    fun current(message: MobileMessage, batch: MobileBatch): Boolean = when {
        // A missing subscription_expires_at leaves 0, which never matches because expiresAt
        // exceeds createdAt > 0.
        message.category == "subscription" -> message.expiresAt == batch.subscriptionExpiresAt
        // Promo and discount messages go stale once their key leaves the active list.
        message.eventKey.startsWith("promo:") || message.eventKey.startsWith("active-discount:") -> message.eventKey in batch.activePromoKeys
        else -> true
    }
}
