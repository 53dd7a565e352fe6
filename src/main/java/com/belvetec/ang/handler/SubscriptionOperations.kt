/*
 * Sends every change to the single kept subscription through one lock. add and replace save a link
 * and load its servers, remove drops it together with its LteStore entries, and each path leaves a
 * valid selection behind. ServiceSubscription decides which subscription is retained and whether
 * an id may be written; AngConfigManager does the loading.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.lte.LteStore
import com.belvetec.ang.subscription.ServiceSubscription
import com.belvetec.ang.ui.importSubscriptionUrl
import com.belvetec.ang.util.Utils

/** The app keeps one subscription; every change to it goes through here. */
object SubscriptionOperations {
    /**
     * Pairs of guid and saved link, the shape ServiceSubscription takes.
     */
    private fun ids() = MmkvManager.decodeSubscriptions().map { it.guid to it.subscription.url }

    /**
     * Monitor locks are re-entrant: an update takes this lock, and the response handling and the
     * reserve install inside it take it again on the same thread.
     */
    @Synchronized
    fun <T> locked(block: () -> T): T = block()

    /**
     * Passes the selected server's subscription to ServiceSubscription.retainedId; null when it
     * retains none or the record is gone.
     */
    fun current(): SubscriptionCache? {
        val selected = MmkvManager.getSelectServer()?.let(MmkvManager::decodeServerConfig)
        val id = ServiceSubscription.retainedId(ids(), selected?.subscriptionId) ?: return null
        return MmkvManager.decodeSubscription(id)?.let { SubscriptionCache(id, it) }
    }

    /** Saves the link (or finds it saved) and loads it; 0 when refused or nothing loaded. */
    fun add(url: String): Int = locked {
        // A link that normalize rejects returns 0 before anything is saved.
        val link = ServiceSubscription.normalize(url) ?: return@locked 0
        // A saved copy of the same normalized link reuses its id, so adding it twice reloads it
        // instead of duplicating it.
        val id = MmkvManager.decodeSubscriptions().firstOrNull { it.subscription.url == link }?.guid ?: Utils.getUuid()
        // An id that canWrite refuses returns 0, still before anything is saved.
        if (!ServiceSubscription.canWrite(id, ids())) return@locked 0
        // An already saved record keeps its fields; a new one gets a fixed name.
        val item = MmkvManager.decodeSubscription(id) ?: SubscriptionItem(remarks = "PRO1VPN", url = link)
        MmkvManager.encodeSubscription(id, item)
        // The result is the number of servers the load produced.
        AngConfigManager.updateConfigViaSub(SubscriptionCache(id, item)).configCount
    }

    /**
     * The new link takes the place of the old one only once it loads servers; until then the old
     * link, its servers and its usage stay, so a bad link never leaves the app empty.
     */
    fun replace(guid: String, url: String): Int = locked {
        val link = ServiceSubscription.normalize(url) ?: return@locked 0
        // An unknown guid returns 0.
        val old = MmkvManager.decodeSubscription(guid) ?: return@locked 0
        if (!ServiceSubscription.canWrite(guid, ids())) return@locked 0
        // Usage and title belong to the old account, and a kept expiry would block the new one.
        val item = old.copy(url = link, usageInfo = null, profileTitle = null, lastUpdated = 0L)
        // Saved before loading; if nothing loads, the old record is written back below.
        MmkvManager.encodeSubscription(guid, item)
        val count = AngConfigManager.updateConfigViaSub(SubscriptionCache(guid, item)).configCount
        // For example, a new link that loads 12 servers keeps them and clears the old link's
        // entries; one that loads 0 brings back the old record.
        if (count > 0) {
            // Re-entering the same link keeps its entries.
            if (old.url != link) LteStore.clear(old.url)
        } else {
            MmkvManager.encodeSubscription(guid, old)
            // The update seeded the new link's reserves from the old servers.
            if (old.url != link) LteStore.clear(link)
        }
        count
    }

    /**
     * Entries are cleared only for a saved, non-blank link, and then a server is picked from what
     * remains.
     */
    fun remove(guid: String) = locked {
        val url = MmkvManager.decodeSubscription(guid)?.url
        MmkvManager.removeSubscription(guid)
        if (!url.isNullOrBlank()) LteStore.clear(url)
        repairSelection()
    }

    /**
     * Runs repairSelection under the lock.
     */
    fun ensureSelection() = locked { repairSelection() }

    /** Keeps a selection that still exists in the retained subscription, else takes its first server. */
    private fun repairSelection() {
        val selected = MmkvManager.getSelectServer()?.let(MmkvManager::decodeServerConfig)
        val keep = ServiceSubscription.retainedId(ids(), selected?.subscriptionId)
        // Stops early when the selected server exists and either nothing is retained or it belongs
        // to the retained subscription.
        if (selected != null && (keep == null || selected.subscriptionId == keep)) return
        // Otherwise takes the first server of the retained subscription, falling back to the first
        // of all lists when none is retained or its list is empty; null if no server exists.
        MmkvManager.selectServer = keep?.let(MmkvManager::decodeServerList)?.firstOrNull()
            ?: MmkvManager.decodeAllServerList().firstOrNull()
    }

    /**
     * Delegates to importSubscriptionUrl without taking the lock.
     */
    suspend fun importUrl(url: String): Int = importSubscriptionUrl(url)
}
