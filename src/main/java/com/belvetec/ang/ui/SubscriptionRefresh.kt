package com.belvetec.ang.ui

import com.belvetec.ang.AngApplication
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.SubscriptionUpdater

/** true refreshes now quietly, false refreshes and posts the result, null only reschedules. */
fun refreshSubscriptions(silent: Boolean?) {
    if (silent == null) return SubscriptionUpdater.sync()
    val result = AngConfigManager.updateConfigViaSubAll()
    if (!silent) SubscriptionUpdater.notify(AngApplication.application, result)
}
