/*
 * Runs an update check, downloading when asked, then refreshes the screen and reports the outcome
 * in the status text. A null check result shows one message. Any failure other than cancellation
 * shows another message, with the error text cut to 200 characters.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.update.AppUpdater
import com.belvetec.ang.update.UpdateInstaller

import java.util.concurrent.CancellationException

internal suspend fun AppUpdateActivity.fetch(download: Boolean, forceDownload: Boolean) {
    try {
        // Stores an empty message before a download attempt.
        if (download) UpdateInstaller.saveMessage(this, "")
        // The third parameter of check keeps its default value
        val info = AppUpdater.check(this, download, forceDownload = forceDownload)
        refresh()
        if (info == null) status.text = AppText.text(R.string.pro1_text_bb4c14add6)
    } catch (exception: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being shown as an error.
        throw exception
    } catch (exception: Exception) {
        refresh()
        status.text = AppText.text(R.string.pro1_text_703b00b76e, exception.message.orEmpty().take(200))
    }
}
