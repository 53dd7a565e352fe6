/*
 * Parsed notification page: messages, next cursor, and server state for judging message currency.
 */
package com.belvetec.ang.notifications

data class MobileBatch(
    val items: List<MobileMessage>,
    val cursor: Long,
    val hasMore: Boolean,
    val serverTime: Long,
    val subscriptionExpiresAt: Long,
    val activePromoKeys: Set<String>,
    val allowedCategories: Set<String>,
)
