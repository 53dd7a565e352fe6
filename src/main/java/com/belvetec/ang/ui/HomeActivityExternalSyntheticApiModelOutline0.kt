package com.belvetec.ang.ui

import android.app.NotificationChannel

object HomeActivityExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(str: String, charSequence: CharSequence, i: Int): NotificationChannel {
        // NotificationChannel exists only from API 26, so callers must check the SDK level first.
        return NotificationChannel(str, charSequence, i)
    }

    @JvmStatic
    fun m() {
    }
}
