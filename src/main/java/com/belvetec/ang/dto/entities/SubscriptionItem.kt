/*
 * One subscription: where to download it, how to filter its servers, and what its last update
 * recorded.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var userAgent: String? = null,
    /** The last subscription-userinfo header: "upload=…; download=…; total=…; expire=…". */
    var usageInfo: String? = null,
    var lastUpdated: Long = 0L,
    var profileTitle: String? = null,
    /** A regex the remarks of imported servers must match. */
    var filter: String? = null,
    var prevProfile: String? = null,
    var nextProfile: String? = null,
)
