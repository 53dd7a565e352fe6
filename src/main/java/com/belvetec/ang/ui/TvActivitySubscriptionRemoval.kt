/*
 * Removes a subscription on the IO dispatcher, then calls show(2) on the TvActivity.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.entities.SubscriptionCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TvActivity.removeSubscriptionAndReshowPage(current: SubscriptionCache) {
    withContext(Dispatchers.IO) {
        removeSubscriptionCache(current)
    }
    // Runs only after the removal returns.
    show(2)
}
