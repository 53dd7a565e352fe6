package com.belvetec.ang.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import java.util.Base64
import java.util.UUID

object Utils {
    fun setClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
    }

    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")

    /**
     * Decodes base64 as subscription bodies and share links carry it: standard or URL-safe
     * alphabet, with or without padding, wrapped over lines. Empty when the text is not base64.
     */
    fun decode(text: String?): String {
        val compact = text?.filterNot { it.isWhitespace() }?.trimEnd('=').orEmpty()
        if (compact.isEmpty()) return ""
        return runCatching {
            val urlSafe = compact.replace('+', '-').replace('/', '_')
            String(Base64.getUrlDecoder().decode(urlSafe), Charsets.UTF_8)
        }.getOrDefault("")
    }

    /** A literal IPv4 or IPv6 address (no host names, so no lookup is made). */
    fun isPureIpAddress(value: String): Boolean = isIpv4Address(value) || isIpv6Address(value)

    private fun isIpv4Address(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == 4 && parts.all { part ->
            part.isNotEmpty() && part.length <= 3 && part.all(Char::isDigit) && part.toInt() <= 255
        }
    }

    private fun isIpv6Address(value: String): Boolean {
        val address = value.removeSurrounding("[", "]").substringBefore('%')
        if (address.count { it == ':' } < 2 || ":::" in address) return false
        val halves = address.split("::")
        if (halves.size > 2) return false
        var groups = 0
        for (half in halves) {
            if (half.isEmpty()) continue
            val parts = half.split(':')
            parts.forEachIndexed { index, part ->
                val ipv4Tail = index == parts.lastIndex && half === halves.last() && '.' in part
                when {
                    ipv4Tail -> if (isIpv4Address(part)) groups += 2 else return false
                    part.length in 1..4 && part.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' } -> groups++
                    else -> return false
                }
            }
        }
        return if (halves.size == 2) groups < 8 else groups == 8
    }
}
