package com.belvetec.ang.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TvActivity.refreshSubscriptionPage15() {
    withContext(Dispatchers.IO) {
        loadSubscriptionPage15()
    }
    // Runs only after the IO load completes, back on the caller's context.
    show(2)
}
