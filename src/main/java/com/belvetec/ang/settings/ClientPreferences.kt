/*
 * Wraps the MmkvManager settings store in typed getters and setters keyed by the constants below.
 * Numbers are stored as strings and are parsed, defaulted and clamped on each read. restartToken
 * joins the theme, style, language, memory flag and ping display settings into one string, so a
 * change in any of them changes the token.
 */
package com.belvetec.ang.settings

import com.belvetec.ang.handler.MmkvManager

object ClientPreferences {
    const val THEME = "pro1_theme"; const val STYLE = "pro1_connect_style"; const val SUB_NOTIFY = "pro1_sub_notify"
    const val PING = "pro1_ping_method"; const val TIMEOUT = "pro1_ping_timeout"; const val GC = "pro1_core_gc"
    const val MEMORY_LIMIT = "pro1_core_memory_mb"; const val AUTO_CONNECT = "pro1_auto_connect"
    const val UA = "pro1_user_agent"; const val HWID = "pro1_send_hwid"; const val PING_DISPLAY = "pro1_ping_display"
    const val SCREEN_OFF = "pro1_disconnect_locked"; const val LOCK_STATUS = "pro1_lock_status"; const val MEMORY = "pro1_memory_monitor"
    const val PING_OPEN = "pro1_ping_open"; const val REFRESH_OPEN = "pro1_refresh_open"
    const val MAX_SESSIONS = "pro1_max_sessions"; const val LIVE_PING = "pro1_live_ping"; const val LIVE_PING_INTERVAL = "pro1_live_ping_interval"
    const val PING_REFRESH = "pro1_ping_refresh"; const val INTERVAL = "pro1_sub_interval"
    const val ROUTING = "pro1_routing_enabled"; const val EXCLUDED = "pro1_excluded_routes"

    /**
     * If the store returns null, the default is returned.
     */
    fun string(key: String, default: String = ""): String = MmkvManager.decodeSettingsString(key, default) ?: default
    fun bool(key: String, default: Boolean = false): Boolean = MmkvManager.decodeSettingsBool(key, default)
    /**
     * Absent or unparsable text falls back to the default, and the result is then clamped; for
     * example, "500" with a range of 1..300 reads as 300, and "abc" reads as the default.
     */
    fun number(key: String, default: Int, min: Int, max: Int): Int = (string(key).toIntOrNull() ?: default).coerceIn(min, max)
    fun set(key: String, value: String) = MmkvManager.encodeSettings(key, value)
    fun set(key: String, value: Boolean) = MmkvManager.encodeSettings(key, value)
    /**
     * With every value at its default, this yields "auto|classic|ru|false|time".
     */
    fun restartToken(): String = listOf(
        string(THEME, "auto"), string(STYLE, "classic"), string("pref_language", "ru"),
        bool(MEMORY), string(PING_DISPLAY, "time")
    ).joinToString("|")
}
