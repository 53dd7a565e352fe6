/*
 * Holds subscription traffic and expiry numbers parsed from a semicolon-separated key=value
 * string, plus a title that may be base64-encoded.
 */
package com.belvetec.ang.util

import okio.ByteString.Companion.decodeBase64
import java.util.Locale

data class SubscriptionUsage(
    val upload: Long?,
    val download: Long?,
    val total: Long?,
    val expire: Long?
) {
    /**
     * Null if either part is null or the sum would overflow; upload 5 and download 7 give 12.
     */
    val used: Long?
        get() = upload
            ?.takeIf { value -> download != null && value <= Long.MAX_VALUE - download }
            ?.plus(download ?: 0L)

    companion object {
        fun parse(raw: String?): SubscriptionUsage {
            val values = (raw ?: "").split(';').mapNotNull { part ->
                val split = part.trim().split('=', limit = 2)
                if (split.size != 2) {
                    null
                } else {
                    val key = split[0].trim().lowercase(Locale.ROOT)
                    // Negative or non-numeric values become null, and toMap keeps the last pair,
                    // so a later duplicate key overrides an earlier one; parts without '=' are
                    // dropped.
                    val value = split[1].trim().toLongOrNull()?.takeIf { it >= 0L }
                    key to value
                }
            }.toMap()
            return SubscriptionUsage(
                upload = values["upload"],
                download = values["download"],
                total = values["total"],
                // 253402300799 is 9999-12-31T23:59:59Z in epoch seconds
                expire = values["expire"]?.takeIf { it <= 253402300799L }
            )
        }

        fun decodeTitle(raw: String?): String? {
            return runCatching {
                val decoded = if (raw?.startsWith("base64:") == true) {
                    raw.removePrefix("base64:")
                        .decodeBase64()
                        ?.utf8()
                } else raw
                // Control characters are removed, then the text is trimmed and capped at 120
                // characters, and an empty result becomes null; invalid base64 or any thrown
                // exception also yields null.
                decoded?.filterNot { it.isISOControl() }?.trim()?.take(120)?.ifEmpty { null }
            }.getOrNull()
        }
    }
}
