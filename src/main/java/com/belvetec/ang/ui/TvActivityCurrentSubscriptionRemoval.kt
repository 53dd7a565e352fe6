package com.belvetec.ang.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TvActivity.removeCurrentSubscriptionAndReshowPage() {
    withContext(Dispatchers.IO) {
        removeCurrentSubscriptionCache()
    }
    // Runs only after removal finishes on IO, back on the caller's context.
    show(2)
}
