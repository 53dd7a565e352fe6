/*
 * Reads client settings with their defaults and bounds, mostly through ClientPreferences, and
 * fills in the mode on first start or after a reset.
 */
package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.settings.ClientPreferences
import java.util.Locale

object SettingsManager {
    /**
     * Used whenever the delay test URL setting is blank.
     */
    const val DEFAULT_DELAY_TEST_URL = "https://www.gstatic.com/generate_204"
    const val DEFAULT_SOCKS_PORT = 10808

    /** Fills the settings a fresh install (or a reset) has no value for. */
    fun initApp(context: Context) {
        // Only a missing value is filled, so a chosen mode survives later starts.
        if (MmkvManager.decodeSettingsString("pref_mode") == null) MmkvManager.encodeSettings("pref_mode", "VPN")
    }

    fun getDelayTestUrl(): String = ClientPreferences.string("pref_delay_test_url").ifBlank { DEFAULT_DELAY_TEST_URL }

    /**
     * The upper bound of 65534 keeps getHttpPort, one higher, within 65535.
     */
    fun getSocksPort(): Int = ClientPreferences.number("pref_socks_port", DEFAULT_SOCKS_PORT, 1024, 65534)

    /** The local HTTP inbound listens on the port after the SOCKS one. */
    fun getHttpPort(): Int = getSocksPort() + 1

    /**
     * Blank means no SOCKS account.
     */
    fun getSocksUsername(): String? = ClientPreferences.string("pref_socks_username").takeIf { it.isNotBlank() }

    fun getSocksPassword(): String? = ClientPreferences.string("pref_socks_password").takeIf { it.isNotBlank() }

    /** The language of "pref_language"; "auto" follows the system. */
    fun getLocale(): Locale = when (val tag = ClientPreferences.string("pref_language", "ru")) {
        "auto", "" -> Locale.getDefault()
        else -> Locale.forLanguageTag(tag)
    }

    /**
     * Between 1 and 64 parallel tests, 8 by default.
     */
    fun getRealPingConcurrency(): Int = ClientPreferences.number("pref_real_ping_concurrency", 8, 1, 64)

    /**
     * Any stored mode other than "VPN" counts as not VPN mode.
     */
    fun isVpnMode(): Boolean = ClientPreferences.string("pref_mode", "VPN") == "VPN"
}
