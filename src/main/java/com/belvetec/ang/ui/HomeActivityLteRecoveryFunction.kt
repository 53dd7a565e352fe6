/*
 * Wraps a HomeActivity as a one-argument function that passes each server id on to
 * connectRecoveredServer.
 */
package com.belvetec.ang.ui

/** Function reference to [HomeActivity.connectRecoveredServer]. */
internal class HomeActivityLteRecoveryFunction(private val activity: HomeActivity) : (String) -> Unit {
    override fun invoke(serverGuid: String) {
        activity.connectRecoveredServer(serverGuid)
    }
}
