/*
 * A subscription together with its guid.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)
