/*
 * Keeps servers, subscriptions, test delays and settings in four private SharedPreferences files,
 * mostly as JSON strings. A server's config sits under config_ plus its guid, and each
 * subscription has an ordered list of guids under list_ plus its id, the empty id holding servers
 * of no subscription. Subscription order is one id list beside the subscription records. Methods
 * that change both a record and a list are synchronized so that two callers cannot lose each
 * other's list changes; most writes use apply, while settings and backup restores use commit.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.SharedPreferences
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.ServerAffiliationInfo
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.Utils
import com.google.gson.JsonParser

/**
 * The app's store, kept under its historical name. It lives in SharedPreferences files: servers
 * (config, raw config, per-subscription lists and the selection), subscriptions, affiliation
 * (test delays) and settings.
 */
object MmkvManager {
    /**
     * Lives in the servers file, so a settings reset leaves the selection alone.
     */
    private const val KEY_SELECTED_SERVER = "selected_server"
    /**
     * Key of the JSON array that gives subscription order; each subscription record sits under its
     * own guid in the same file.
     */
    private const val KEY_SUBSCRIPTION_IDS = "subscription_ids"
    private const val PREFIX_CONFIG = "config_"
    private const val PREFIX_RAW = "raw_"
    private const val PREFIX_LIST = "list_"

    /**
     * Each store is fetched by name from the application context every time it is used.
     */
    private fun prefs(name: String): SharedPreferences =
        AngApplication.application.getSharedPreferences(name, Context.MODE_PRIVATE)

    private val serverStorage get() = prefs("servers")
    private val subStorage get() = prefs("subscriptions")
    private val affiliationStorage get() = prefs("server_affiliation")
    private val settingsStorage get() = prefs("settings")

    /**
     * A null result from JsonUtil gives an empty list.
     */
    private fun readList(storage: SharedPreferences, key: String): List<String> =
        JsonUtil.fromJson(storage.getString(key, null), Array<String>::class.java)?.toList() ?: emptyList()

    private fun writeList(storage: SharedPreferences, key: String, list: List<String>) {
        // apply writes to disk in the background; reads in the same process see the new value at
        // once.
        storage.edit().putString(key, JsonUtil.toJson(list)).apply()
    }

    //region servers

    fun decodeServerList(subId: String): List<String> = readList(serverStorage, PREFIX_LIST + subId)

    /**
     * Replaces the whole list, so callers pass the full order.
     */
    fun encodeServerList(list: MutableList<String>, subId: String) = writeList(serverStorage, PREFIX_LIST + subId, list)

    /** Every server: each subscription's list in subscription order, then the servers of none. */
    fun decodeAllServerList(): List<String> =
        (decodeSubscriptions().map { it.guid } + "").flatMap { decodeServerList(it) }.distinct()

    /**
     * A blank guid gives null without reading storage.
     */
    fun decodeServerConfig(guid: String): ProfileItem? =
        if (guid.isBlank()) null else JsonUtil.fromJson(serverStorage.getString(PREFIX_CONFIG + guid, null), ProfileItem::class.java)

    /** Saves a server; a blank guid makes a new one at the head of its subscription's list. */
    @Synchronized
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        // A blank guid means a new server; the returned key is the one callers must keep.
        val key = guid.ifBlank { Utils.getUuid() }
        encodeProfileDirect(key, JsonUtil.toJson(config))
        // The list belongs to the config's own subscription; a guid already in it keeps its place,
        // so an edit never reorders.
        val list = decodeServerList(config.subscriptionId).toMutableList()
        if (key !in list) {
            list.add(0, key)
            encodeServerList(list, config.subscriptionId)
        }
        return key
    }

    /** Stores a server's JSON without touching any list (the caller writes the list itself). */
    fun encodeProfileDirect(guid: String, json: String) {
        // encodeServerConfig writes through here too, so every config sits under config_ plus its
        // guid.
        serverStorage.edit().putString(PREFIX_CONFIG + guid, json).apply()
    }

    /**
     * Null when no raw text was saved for the guid.
     */
    fun decodeServerRaw(guid: String): String? = serverStorage.getString(PREFIX_RAW + guid, null)

    fun encodeServerRaw(guid: String, config: String) {
        serverStorage.edit().putString(PREFIX_RAW + guid, config).apply()
    }

    /**
     * Removes the config, raw text and test delay of every server in the subscription, then its
     * list; the selection is left as it is.
     */
    @Synchronized
    fun removeServerViaSubid(subId: String) {
        val list = decodeServerList(subId)
        serverStorage.edit().apply {
            // Both prefixes go through one editor, so the servers file is written once.
            list.forEach { remove(PREFIX_CONFIG + it); remove(PREFIX_RAW + it) }
            remove(PREFIX_LIST + subId)
        }.apply()
        // Delay records are keyed by the bare guid.
        affiliationStorage.edit().apply { list.forEach { remove(it) } }.apply()
    }

    /**
     * Both accessors get their own JVM name so they do not clash with getSelectServer and
     * setSelectServer below.
     */
    @get:JvmName("selectServerProperty")
    @set:JvmName("selectServerProperty")
    var selectServer: String?
        get() = serverStorage.getString(KEY_SELECTED_SERVER, null)
        set(value) {
            // A null value removes the key.
            serverStorage.edit().putString(KEY_SELECTED_SERVER, value).apply()
        }

    fun getSelectServer(): String? = selectServer

    fun setSelectServer(guid: String) {
        selectServer = guid
    }

    //endregion

    //region test delays

    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? =
        JsonUtil.fromJson(affiliationStorage.getString(guid, null), ServerAffiliationInfo::class.java)

    /**
     * The record is read first so that its other fields survive.
     */
    fun encodeServerTestDelayMillis(guid: String, testResult: Long) {
        val info = decodeServerAffiliationInfo(guid) ?: ServerAffiliationInfo()
        info.testDelayMillis = testResult
        affiliationStorage.edit().putString(guid, JsonUtil.toJson(info)).apply()
    }

    /**
     * Only servers that already have a record are reset to 0; the rest get none, and null keys do
     * nothing.
     */
    fun clearAllTestDelayResults(keys: List<String>?) {
        keys?.forEach { guid ->
            decodeServerAffiliationInfo(guid)?.let { encodeServerTestDelayMillis(guid, 0L) }
        }
    }

    //endregion

    //region subscriptions

    fun decodeSubscriptions(): List<SubscriptionCache> =
        readList(subStorage, KEY_SUBSCRIPTION_IDS).mapNotNull { guid ->
            decodeSubscription(guid)?.let { SubscriptionCache(guid, it) }
        }

    /**
     * A blank id gives null without reading storage.
     */
    fun decodeSubscription(subscriptionId: String): SubscriptionItem? =
        if (subscriptionId.isBlank()) null else JsonUtil.fromJson(subStorage.getString(subscriptionId, null), SubscriptionItem::class.java)

    /**
     * A blank guid stores the record under a new uuid; ids already in the order list keep their
     * position.
     */
    @Synchronized
    fun encodeSubscription(guid: String, subItem: SubscriptionItem) {
        val key = guid.ifBlank { Utils.getUuid() }
        subStorage.edit().putString(key, JsonUtil.toJson(subItem)).apply()
        val ids = readList(subStorage, KEY_SUBSCRIPTION_IDS)
        // New ids go at the end, so subscription order follows creation order.
        if (key !in ids) writeList(subStorage, KEY_SUBSCRIPTION_IDS, ids + key)
    }

    /** Drops the subscription with its servers. */
    @Synchronized
    fun removeSubscription(subid: String) {
        // The record and its id go first, then the servers through removeServerViaSubid, which
        // takes the same monitor again on this thread.
        subStorage.edit().remove(subid).apply()
        writeList(subStorage, KEY_SUBSCRIPTION_IDS, readList(subStorage, KEY_SUBSCRIPTION_IDS).filterNot { it == subid })
        removeServerViaSubid(subid)
    }

    //endregion

    //region settings

    fun decodeSettingsString(key: String, defaultValue: String? = null): String? =
        settingsStorage.all[key]?.toString() ?: defaultValue

    /**
     * Takes a stored boolean or exactly "true" or "false"; any other value, such as "yes" or
     * "True", gives the default.
     */
    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean =
        when (val value = settingsStorage.all[key]) {
            is Boolean -> value
            is String -> value.toBooleanStrictOrNull() ?: defaultValue
            else -> defaultValue
        }

    /**
     * commit writes at once and returns whether the write succeeded.
     */
    fun encodeSettings(key: String, value: String?): Boolean =
        settingsStorage.edit().putString(key, value).commit()

    fun encodeSettings(key: String, value: Boolean): Boolean =
        settingsStorage.edit().putBoolean(key, value).commit()

    /** Forgets every setting; servers, subscriptions and the selection stay. */
    fun resetClientSettings() {
        // commit puts the reset on disk before the caller goes on.
        settingsStorage.edit().clear().commit()
    }

    //endregion

    //region backup

    private val backupStores = listOf("settings", "subscriptions", "servers", "server_affiliation")

    /** Every store as one JSON object: store name → key → value (strings and booleans). */
    fun exportStores(): String = JsonUtil.toJson(backupStores.associateWith { prefs(it).all })

    /**
     * Replaces each store the backup holds with its copy. The whole text is read before any store
     * changes, so a file that is not a backup leaves them as they were.
     */
    fun importStores(json: String) {
        // Text that is not a JSON object throws here, before any store is touched.
        val backup = JsonParser.parseString(json).asJsonObject
        // Only store names this code knows are taken; an entry that is not a primitive throws
        // here, still before any write.
        val stores = backupStores.filter(backup::has).associateWith { name ->
            backup.getAsJsonObject(name).entrySet().associate { (key, value) -> key to value.asJsonPrimitive }
        }
        // A JSON object holding none of the store names is refused the same way.
        check(stores.isNotEmpty()) { "not a backup" }
        // Stores absent from the backup stay as they are; each present one is cleared and refilled
        // in a single commit.
        stores.forEach { (name, entries) ->
            prefs(name).edit().clear().apply {
                // Booleans come back as booleans and every other primitive as a string, so the
                // number 10808 becomes "10808".
                entries.forEach { (key, value) -> if (value.isBoolean) putBoolean(key, value.asBoolean) else putString(key, value.asString) }
            }.commit()
        }
    }

    //endregion
}
