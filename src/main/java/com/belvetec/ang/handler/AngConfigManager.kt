package com.belvetec.ang.handler

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.dto.SubscriptionResponse
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.isNotNullEmpty
import com.belvetec.ang.fmt.CustomFmt
import com.belvetec.ang.fmt.Hysteria2Fmt
import com.belvetec.ang.fmt.ShadowsocksFmt
import com.belvetec.ang.fmt.SocksFmt
import com.belvetec.ang.fmt.TrojanFmt
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.fmt.VmessFmt
import com.belvetec.ang.fmt.WireguardFmt
import com.belvetec.ang.lte.ActiveVpnSession
import com.belvetec.ang.lte.ConnectedSubscriptionAccess
import com.belvetec.ang.lte.LteAccess
import com.belvetec.ang.lte.LteAuthorization
import com.belvetec.ang.lte.LteEntitlement
import com.belvetec.ang.lte.LteStore
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.subscription.ImportSelection
import com.belvetec.ang.subscription.ServiceSubscription
import com.belvetec.ang.subscription.SubscriptionRequestPolicy
import com.belvetec.ang.subscription.XraySubscription
import com.belvetec.ang.tv.TvServerPolicy
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.QRCodeDecoder
import com.belvetec.ang.util.SubscriptionUsage
import com.belvetec.ang.util.Utils
import java.util.UUID

object AngConfigManager {
    private const val TAG = "ru.pro1vpn.android"

    /**
     * Shares the configuration to the clipboard.
     * @param context The context.
     * @param guid The GUID of the configuration.
     * @return 0 if successful, -1 otherwise.
     */
    fun share2Clipboard(context: Context, guid: String): Int {
        return try {
            val conf = shareConfig(guid)
            // An unknown GUID yields an empty string, reported as -1 without touching the
            // clipboard.
            if (TextUtils.isEmpty(conf)) {
                return -1
            }

            Utils.setClipboard(context, conf)
            0
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to share config to clipboard", e)
            -1
        }
    }

    /**
     * Shares non-custom configurations to the clipboard.
     * @param context The context.
     * @param serverList The list of server GUIDs.
     * @return The number of non-custom configurations shared.
     */
    fun shareNonCustomConfigsToClipboard(context: Context, serverList: List<String>): Int {
        try {
            val sb = StringBuilder()
            for (guid in serverList) {
                val url = shareConfig(guid)
                if (TextUtils.isEmpty(url)) {
                    continue
                }
                sb.append(url)
                sb.appendLine()
            }
            if (sb.isNotEmpty()) {
                Utils.setClipboard(context, sb.toString())
            }
            // Each URL is followed by a newline, so lines() has one trailing empty entry. For two
            // URLs, "a\nb\n" gives 3 lines and a count of 2. With nothing copied, "" gives 1 line
            // and 0.
            return sb.lines().size - 1
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to share non-custom configs to clipboard", e)
            return -1
        }
    }

    /**
     * Shares the configuration as a QR code.
     * @param guid The GUID of the configuration.
     * @return The QR code bitmap.
     */
    fun share2QRCode(guid: String): Bitmap? {
        try {
            val conf = shareConfig(guid)
            if (TextUtils.isEmpty(conf)) {
                return null
            }

            return QRCodeDecoder.createQRCode(conf)
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to share config as QR code", e)
            return null
        }
    }

    fun shareFullContent2Clipboard(context: Context, guid: String?): Int {
        if (guid == null) return -1
        try {
            val result = CoreConfigManager.getV2rayConfig(context, guid)
            if (!result.status) return -1
            Utils.setClipboard(context, result.content)
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to share full content to clipboard", e)
            return -1
        }
        return 0
    }

    /**
     * Shares the configuration and returns it as a string.
     * @param guid The GUID of the configuration.
     * @return The configuration as a string.
     */
    private fun shareConfig(guid: String): String {
        try {
            val config = MmkvManager.decodeServerConfig(guid) ?: return ""

            return config.configType.protocolScheme + when (config.configType) {
                EConfigType.VMESS -> VmessFmt.toUri(config)
                EConfigType.SHADOWSOCKS -> ShadowsocksFmt.toUri(config)
                EConfigType.SOCKS -> SocksFmt.toUri(config)
                EConfigType.VLESS -> VlessFmt.toUri(config)
                EConfigType.TROJAN -> TrojanFmt.toUri(config)
                EConfigType.WIREGUARD -> WireguardFmt.toUri(config)
                EConfigType.HYSTERIA2 -> Hysteria2Fmt.toUri(config)
                else -> return ""
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to share config for GUID: $guid", e)
            return ""
        }
    }

    /**
     * Imports batch configurations.
     * @param server The server string containing multiple configurations.
     * @param subid The subscription ID.
     * @param append Whether to append to the existing configurations.
     * @return A pair containing the number of configurations and the number of subscriptions.
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Pair<Int, Int> {
        // subid and append are not used here. The second value is always 1.
        val configCount = SubscriptionOperations.add(server.orEmpty())
        return Pair(configCount, 1)
    }

    /**
     * Parses batch configurations from a multi-line string.
     * Each distinct line is dispatched to the parser registered for its
     * URI scheme in [configFmtParsers].
     * @param servers The server string containing multiple configurations (one per line).
     * @param subid The subscription ID.
     * @param append Whether to append to the existing configurations.
     * @return The number of configurations parsed.
     */
    private fun parseBatchConfig(servers: String?, subid: String, append: Boolean): Int {
        if (servers == null) {
            return 0
        }
        try {
            val subConfigs = mutableListOf<ProfileItem>()

            // The previous selection is captured before any removal so ImportSelection can still
            // compare against it.
            val selectedServer = MmkvManager.getSelectServer()
            val selectedServerConfig: ProfileItem? = selectedServer?.let { guid ->
                MmkvManager.decodeServerConfig(guid)
            }

            val subscription = MmkvManager.decodeSubscription(subid)

            // Lines are de-duplicated, then reversed. batchSaveConfigs inserts each new GUID at
            // index 0, which restores the original order. For lines a, b, c, subConfigs is [c, b,
            // a] and the saved list starts [a, b, c, ...].
            servers.lines()
                .distinct()
                .reversed()
                .forEach { str ->
                    val config = parseConfig(str, subid, subscription)
                    if (config != null) {
                        subConfigs.add(config)
                    }
                }

            if (subConfigs.isNotEmpty()) {
                // Existing servers are removed only once at least one line parsed, so an empty or
                // unparsable body keeps the old list.
                if (!append) {
                    MmkvManager.removeServerViaSubid(subid)
                }

                // Batch save all configs and get their GUIDs
                val configsWithGuids = batchSaveConfigs(subConfigs, subid)

                // Pick the server to select after the import
                val guidToSelect = ImportSelection.choose(
                    profiles = configsWithGuids.entries.map { it.key to it.value }.asReversed(),
                    previousKey = selectedServer,
                    previous = selectedServerConfig,
                    subscriptionId = subid,
                    append = append
                )
                if (guidToSelect != null) {
                    MmkvManager.setSelectServer(guidToSelect)
                }
            }

            return subConfigs.size
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to parse batch config", e)
            return 0
        }
    }

    /**
     * Batch saves configurations to MMKV and returns a map of GUID to ServerConfig.
     * @param configs The list of configurations to save.
     * @param subid The subscription ID.
     * @return A map of saved configurations with their GUIDs.
     */
    private fun batchSaveConfigs(configs: List<ProfileItem>, subid: String): Map<String, ProfileItem> {
        val configsWithGuids = mutableMapOf<String, ProfileItem>()

        // Get existing server list to avoid duplicate additions
        val existingCache = MmkvManager.decodeServerList(subid)
        // New GUIDs go in front of the existing ones for this subscription. The list is written
        // once after the loop.
        val existingGuids = existingCache.toMutableList()

        configs.forEach { config ->
            val guid = Utils.getUuid()
            MmkvManager.encodeProfileDirect(guid, JsonUtil.toJson(config))

            // Add to existing list only if not already present
            if (!existingGuids.contains(guid)) {
                existingGuids.add(0, guid)
            }

            // The map keeps insertion order (c, b, a for lines a, b, c). Callers reverse its
            // entries to get the original line order.
            configsWithGuids[guid] = config
        }

        // Batch encode the complete server list once
        MmkvManager.encodeServerList(existingGuids, subid)

        return configsWithGuids
    }

    /**
     * Parses custom configuration server.
     * Routes JSON-formatted xray configs through the custom config parser,
     * and WireGuard .conf files through the dedicated WireGuard parser.
     * @param server The server string.
     * @param subid The subscription ID.
     * @param append Whether to append to the existing configurations.
     * @return The number of configurations parsed.
     */
    private fun parseCustomConfigServer(server: String?, subid: String, append: Boolean): Int {
        if (server == null) {
            return 0
        }
        val parsed = XraySubscription.parse(server)
        val subscription = MmkvManager.decodeSubscription(subid)
        val subscriptionUrl = subscription?.url
        // LTE capture runs only when something parsed and the subscription has a URL. Otherwise
        // the parsed list is used as is.
        val configs = if (parsed.isEmpty() || subscriptionUrl == null) {
            parsed
        } else LteStore.capture(subscriptionUrl, parsed)
        if (configs.isNotEmpty()) {
            val parsedProfiles = configs.mapNotNull { jsonObj ->
                val rawConfig = jsonObj.toString()
                val item = CustomFmt.parse(rawConfig)
                item.subscriptionId = subid
                item.description = generateDescription(item)
                // Profiles rejected by the TV policy are dropped. If all are dropped, nothing is
                // removed and 0 is returned.
                if (TvServerPolicy.allows(item.remarks, BuildConfig.IS_TV)) Pair(item, rawConfig) else null
            }

            if (parsedProfiles.isEmpty()) {
                return 0
            }

            val selectedServer = MmkvManager.getSelectServer()
            val selectedConfig: ProfileItem? = selectedServer?.let { guid ->
                MmkvManager.decodeServerConfig(guid)
            }

            if (!append) {
                MmkvManager.removeServerViaSubid(subid)
            }

            val configsWithGuids = mutableMapOf<String, ProfileItem>()
            // Saved in reverse so that reversing the map entries below hands ImportSelection the
            // configs in their original order.
            parsedProfiles.asReversed().forEach { (profile, rawConfig) ->
                val guid = MmkvManager.encodeServerConfig("", profile)
                MmkvManager.encodeServerRaw(guid, rawConfig)
                configsWithGuids[guid] = profile
            }
            val guidToSelect = ImportSelection.choose(
                profiles = configsWithGuids.entries.map { it.key to it.value }.asReversed(),
                previousKey = selectedServer,
                previous = selectedConfig,
                subscriptionId = subid,
                append = append
            )
            if (guidToSelect != null) {
                MmkvManager.setSelectServer(guidToSelect)
            }
            return parsedProfiles.size
        } else {
            // Handle WireGuard .conf file format
            if (server.startsWith("[Interface]") && server.contains("[Peer]")) {
                try {
                    val config = WireguardFmt.parseWireguardConfFile(server)
                    if (config != null) {
                        config.subscriptionId = subid
                        config.description = generateDescription(config)
                        // The selection is read before the removal, as for JSON configs above.
                        val selectedServer = MmkvManager.getSelectServer()
                        val selectedConfig = selectedServer?.let { MmkvManager.decodeServerConfig(it) }

                        if (!append) {
                            MmkvManager.removeServerViaSubid(subid)
                        }

                        val guid = MmkvManager.encodeServerConfig("", config)
                        // Store the raw WireGuard config text for export/edit
                        MmkvManager.encodeServerRaw(guid, server)
                        ImportSelection.choose(listOf(guid to config), selectedServer, selectedConfig, subid, append)
                            ?.let { MmkvManager.setSelectServer(it) }
                        return 1
                    }
                } catch (e: Exception) {
                    LogUtil.e(TAG, "Failed to parse WireGuard config file", e)
                    return 0
                }
            }
            return 0
        }
    }

    /**
     * Registry of per-scheme URI parsers.
     *
     * Each entry maps a protocol scheme prefix (such as "vmess://") to the
     * parser function that converts the full URI into a [ProfileItem].
     */
    private val configFmtParsers: Map<String, (String) -> ProfileItem?> by lazy {
        mapOf(
            EConfigType.VMESS.protocolScheme to { VmessFmt.parse(it) },
            EConfigType.SHADOWSOCKS.protocolScheme to { ShadowsocksFmt.parse(it) },
            EConfigType.SOCKS.protocolScheme to { SocksFmt.parse(it) },
            "socks4://" to { SocksFmt.parse(it) },
            "socks5://" to { SocksFmt.parse(it) },
            EConfigType.TROJAN.protocolScheme to { TrojanFmt.parse(it) },
            EConfigType.VLESS.protocolScheme to { VlessFmt.parse(it) },
            EConfigType.WIREGUARD.protocolScheme to { WireguardFmt.parse(it) },
            EConfigType.HYSTERIA2.protocolScheme to { Hysteria2Fmt.parse(it) },
            "hy2://" to { Hysteria2Fmt.parse(it) }
        )
    }

    /**
     * Parses a single configuration line and returns a ProfileItem.
     * Uses a registry of FMT rules to route each protocol scheme to its
     * corresponding parser.
     * @param str The configuration string.
     * @param subid The subscription ID.
     * @param subItem The corresponding subscription item.
     * @return A ProfileItem instance or null if parsing fails or filtered out.
     */
    private fun parseConfig(
        str: String?,
        subid: String,
        subItem: SubscriptionItem?
    ): ProfileItem? {
        try {
            if (str == null || TextUtils.isEmpty(str)) {
                return null
            }

            // The first scheme prefix that matches decides the parser. A matching parser that
            // returns null yields null without trying the other entries.
            val config = configFmtParsers.entries.firstNotNullOfOrNull { (scheme, parser) ->
                if (str.startsWith(scheme)) parser(str) else null
            } ?: return null

            // Apply subscription-level filter
            if (subItem?.filter.isNotNullEmpty() && config.remarks.isNotNullEmpty()) {
                val matched = Regex(subItem?.filter.orEmpty())
                    .containsMatchIn(config.remarks)
                if (!matched) return null
            }
            if (!TvServerPolicy.allows(config.remarks, BuildConfig.IS_TV)) return null

            config.subscriptionId = subid
            config.description = generateDescription(config)
            return config
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to parse config", e)
            return null
        }
    }

    /**
     * Updates configurations via all subscriptions.
     * @return The update counts for every configured subscription.
     */
    fun updateConfigViaSubAll(): SubscriptionUpdateResult {
        try {
            val subscriptions = MmkvManager.decodeSubscriptions()
            if (subscriptions.isEmpty()) {
                return SubscriptionUpdateResult()
            }
            // Each subscription takes the lock separately, and the per-subscription counts are
            // summed.
            return subscriptions
                .fold(SubscriptionUpdateResult()) { result, subscription ->
                    result.plus(updateConfigViaSub(subscription))
                }
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to update config via all subscriptions", e)
            return SubscriptionUpdateResult()
        }
    }

    /**
     * Updates configurations via a specific subscription.
     * @param it The subscription item.
     * @return The update counts for the subscription.
     */
    fun updateConfigViaSub(it: SubscriptionCache): SubscriptionUpdateResult =
        SubscriptionOperations.locked {
            // The subscription is re-read under the lock so an update never runs against a stale
            // copy. If it was deleted or its URL changed since the caller's snapshot, it is
            // counted as skipped.
            MmkvManager.decodeSubscription(it.guid)
                ?.takeIf { item -> item.url == it.subscription.url }
                ?.let { item -> updateConfigViaSubLocked(SubscriptionCache(it.guid, item)) }
                ?: SubscriptionUpdateResult(0, 0, 0, 1)
        }

    private fun updateConfigViaSubLocked(it: SubscriptionCache): SubscriptionUpdateResult {
        try {
            if (!it.subscription.enabled) {
                return SubscriptionUpdateResult(0, 0, 0, 1)
            }
            if (TextUtils.isEmpty(it.guid)
                || TextUtils.isEmpty(it.subscription.remarks)
                || TextUtils.isEmpty(it.subscription.url)
            ) {
                return SubscriptionUpdateResult(0, 0, 0, 1)
            }
            // A URL that cannot be normalized counts as a failure. Disabled subscriptions or ones
            // with blank fields above count as skipped.
            val url = ServiceSubscription.normalize(it.subscription.url)
                ?: return SubscriptionUpdateResult(0, 0, 1)
            val userAgent = SubscriptionRequestPolicy.userAgent(
                it.subscription.userAgent,
                MmkvManager.decodeSettingsString("pro1_user_agent"),
                "1.0.23"
            )
            // A persistent device id is sent only when the user enabled it
            val hwid = if (ClientPreferences.bool("pro1_send_hwid")) {
                // The seed is generated once and persisted, so every later request sends the same
                // id until the setting is cleared.
                var seed = MmkvManager.decodeSettingsString("pro1_hwid_seed")
                if (seed.isNullOrEmpty()) {
                    seed = UUID.randomUUID().toString()
                    MmkvManager.encodeSettings("pro1_hwid_seed", seed)
                }
                seed
            } else {
                null
            }
            LteStore.seedExisting(url, it.guid)

            // First try through the local proxy of the running connection
            var response: SubscriptionResponse? = try {
                // check() throws when the selected profile is blocked. The catch below treats that
                // like an unavailable proxy and falls through to the direct download.
                check(!LteAuthorization.blockedProfile(MmkvManager.getSelectServer()))
                val proxy = ConnectedSubscriptionAccess.request(url, MmkvManager.getSelectServer())
                HttpUtil.getSubscriptionResponse(
                    UrlContentRequest(
                        url, 15000, proxy.httpPort, proxy.proxyUsername, proxy.proxyPassword,
                        userAgent, hwid, true
                    )
                )
            } catch (e: Exception) {
                LogUtil.w(TAG, "Subscription proxy unavailable")
                null
            }
            // Usage is merged from any response, even one with an empty body, since the headers
            // may still carry user info.
            if (response != null) {
                observeUsage(it, response)
            }

            // Then a direct download
            if (response?.body.isNullOrEmpty()) {
                response = try {
                    // With no stored LTE entries for this URL the direct attempt gets the full 15
                    // s. Otherwise it is cut to 7 s so recovery starts sooner.
                    val timeout = if (LteStore.state(url).entries.isEmpty()) 15000 else 7000
                    HttpUtil.getSubscriptionResponse(
                        UrlContentRequest(url, timeout, 0, null, null, userAgent, hwid, true)
                    )
                } catch (e: Exception) {
                    LogUtil.w(TAG, "Subscription download failed")
                    null
                }
            }
            if (response != null) {
                observeUsage(it, response)
            }

            if (response?.body.isNullOrEmpty()) {
                // While a VPN session is active, recovery is not attempted. The current connection
                // is kept, and the result is one failure with the trailing flag set.
                if (ActiveVpnSession.isActive()) {
                    LteAccess.preserveConnection()
                    return SubscriptionUpdateResult(0, 0, 1, 0, true)
                }
                response = LteAccess.recover(
                    UrlContentRequest(url, 0, 0, null, null, userAgent, hwid, true)
                )
            }

            if (!response?.body.isNullOrEmpty()) {
                val result = acceptResponse(it, response)
                // A body that parsed to nothing still leaves the running connection alone when a
                // session is active. The counts are passed on unchanged with the flag set.
                if (result.failureCount > 0 && ActiveVpnSession.isActive()) {
                    LteAccess.preserveConnection()
                    val (configCount, updatedCount, failureCount, skippedCount) = result
                    return SubscriptionUpdateResult(configCount, updatedCount, failureCount, skippedCount, true)
                }
                return result
            }
            // All attempts gave no body. The flag is set only when LteAccess reports the
            // "subscription_unavailable" stage.
            return SubscriptionUpdateResult(
                0, 0, 1, 0,
                LteAccess.status.value.stage == "subscription_unavailable"
            )
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to update config via subscription", e)
            return SubscriptionUpdateResult(0, 0, 1)
        }
    }

    private fun observeUsage(
        cache: SubscriptionCache,
        response: SubscriptionResponse,
    ): SubscriptionItem? {
        // Returns null when the subscription was removed or its URL changed. Callers treat that as
        // skipped and write nothing.
        val subscription = MmkvManager.decodeSubscription(cache.guid)
            ?.takeIf { it.url == cache.subscription.url } ?: return null
        val usage = LteEntitlement.mergeUsage(subscription.usageInfo, response.userInfo)
        if (usage != subscription.usageInfo) {
            subscription.usageInfo = usage
            MmkvManager.encodeSubscription(cache.guid, subscription)
        }
        return subscription
    }

    fun acceptResponse(
        it: SubscriptionCache,
        response: SubscriptionResponse,
    ): SubscriptionUpdateResult = SubscriptionOperations.locked {
        val subscription = observeUsage(it, response)
            ?: return@locked SubscriptionUpdateResult(0, 0, 0, 1)
        // Imports always replace the subscription's servers (append = false). That replacement
        // happens only after something parsed, so an unusable body leaves the existing servers in
        // place.
        val count = parseConfigViaSub(response.body, it.guid, false)
        // lastUpdated, the title and verified reserves are recorded only after at least one config
        // was imported.
        if (count > 0) {
            subscription.lastUpdated = System.currentTimeMillis()
            subscription.profileTitle =
                SubscriptionUsage.decodeTitle(response.title) ?: subscription.profileTitle
            MmkvManager.encodeSubscription(it.guid, subscription)
            LteStore.installVerifiedReserves(it.subscription.url, it.guid)
            LogUtil.i(
                TAG,
                "Subscription updated: ${it.subscription.remarks}, $count configs",
            )
            SubscriptionUpdateResult(count, 1)
        } else SubscriptionUpdateResult(0, 0, 1)
    }

    private fun parseConfigViaSub(
        server: String?,
        subid: String,
        append: Boolean,
    ): Int {
        // Order of attempts: raw text as JSON configs, decoded text as JSON configs, decoded text
        // as URI lines, then raw text as URI lines. The first non-zero count wins.
        var count = parseCustomConfigServer(server, subid, append)
        if (count > 0) return count
        val decodedServer = Utils.decode(server)
        count = parseCustomConfigServer(decodedServer, subid, append)
        if (count <= 0) count = parseBatchConfig(decodedServer, subid, append)
        if (count <= 0) count = parseBatchConfig(server, subid, append)
        return count
    }

    /**
     * Generates a description for a ProfileItem, omitting the last octet of the IP or the last domain segment.
     * @param profile The ProfileItem instance.
     * @return The generated description.
     */
    fun generateDescription(profile: ProfileItem): String {
        val server = profile.server
        val port = profile.serverPort

        if (server.isNullOrBlank() && port.isNullOrBlank()) {
            return ""
        }

        val firstPart = when {
            server == null -> ""

            // IPv6
            server.contains(":") -> server.split(":").take(2).joinToString(":", postfix = ":***")

            // IPv4 or domain
            else -> server.split('.').dropLast(1).joinToString(".", postfix = ".***")
        }

        // A null server with a port of "443" gives " : 443".
        return "$firstPart : ${port.orEmpty()}"
    }
}
