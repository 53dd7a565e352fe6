/*
 * Decides whether a network rule applies; unknown rules never match, and "mobile" excludes wifi.
 */
package com.belvetec.ang.settings

object NetworkRule {
    fun matches(rule: String, wifi: Boolean, mobile: Boolean, online: Boolean): Boolean = when (rule) {
        "any" -> online; "mobile" -> online && mobile && !wifi; "wifi" -> online && wifi; else -> false
    }
}
