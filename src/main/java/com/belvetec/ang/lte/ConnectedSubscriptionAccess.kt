/*
 * Builds a UrlContentRequest that goes through the local HTTP inbound of the stored server config
 * named by guid. The first inbound whose protocol is http supplies the port, and its first account
 * supplies the user and password. If any piece is missing or reading the config fails, the HTTP
 * port and socks credentials from SettingsManager are used instead.
 */
package com.belvetec.ang.lte

import com.google.gson.JsonParser
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.subscription.SubscriptionRequestPolicy

object ConnectedSubscriptionAccess {
    fun request(account: String, guid: String?): UrlContentRequest {
        val inbound = runCatching {
            JsonParser.parseString(guid?.let(MmkvManager::decodeServerRaw))
                .asJsonObject.getAsJsonArray("inbounds")
                .firstOrNull { it.asJsonObject.get("protocol")?.asString == "http" }
                ?.asJsonObject
        }.getOrNull()
        val auth = inbound?.getAsJsonObject("settings")?.getAsJsonArray("accounts")
            ?.firstOrNull()?.asJsonObject
        return UrlContentRequest(
            account,
            7_000,
            inbound?.get("port")?.asInt ?: SettingsManager.getHttpPort(),
            auth?.get("user")?.asString ?: SettingsManager.getSocksUsername(),
            auth?.get("pass")?.asString ?: SettingsManager.getSocksPassword(),
            SubscriptionRequestPolicy.defaultUserAgent("1.0.23"),
            if (ClientPreferences.bool("pro1_send_hwid"))
                MmkvManager.decodeSettingsString("pro1_hwid_seed")
            else null,
            true
        )
    }
}
