package com.belvetec.ang.ui

import com.belvetec.ang.handler.SubscriptionOperations

/**
 * Removes the current subscription; returns null when there is none.
 */
internal suspend fun removeCurrentSubscription(): Unit? {
    // Null means nothing was removed; Unit means the removal ran.
    val current = SubscriptionOperations.current()
    if (current == null) {
        return null
    }
    SubscriptionOperations.remove(current.guid)
    return Unit
}
