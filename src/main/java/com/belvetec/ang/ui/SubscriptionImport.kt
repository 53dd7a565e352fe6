package com.belvetec.ang.ui

import com.belvetec.ang.handler.SubscriptionOperations

/** Imports a subscription URL, replacing the current subscription when its URL differs. */
internal suspend fun importSubscriptionUrl(url: String): Int {
    val current = SubscriptionOperations.current()
    // No current subscription, or the same URL, adds; a different URL replaces the current one by
    // guid.
    val result = if (current == null || current.subscription.url == url) {
        SubscriptionOperations.add(url)
    } else {
        SubscriptionOperations.replace(current.guid, url)
    }
    SubscriptionOperations.ensureSelection()
    return result
}
