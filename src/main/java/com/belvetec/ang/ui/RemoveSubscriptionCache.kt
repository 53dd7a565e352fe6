/*
 * Deletes a cached subscription by passing its guid to SubscriptionOperations.remove.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.handler.SubscriptionOperations

internal fun removeSubscriptionCache(current: SubscriptionCache) {
    SubscriptionOperations.remove(current.guid)
}
