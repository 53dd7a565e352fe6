/*
 * Builds a NotificationChannel from an id, name and importance through a static, Java-callable
 * helper.
 */
package com.belvetec.ang.ui

import android.app.NotificationChannel

object HomeActivityExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun m() {
    }
}
