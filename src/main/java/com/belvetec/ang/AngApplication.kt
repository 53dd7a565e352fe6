/*
 * Starts the app. onCreate publishes the instance in the companion, then initialises settings,
 * schedules diagnostics and registers the app-open tracker. The class also supplies WorkManager's
 * configuration when WorkManager asks for it.
 */
package com.belvetec.ang

import android.app.Application
import androidx.work.Configuration
import com.belvetec.ang.diagnostics.Diagnostics
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.lifecycle.AppOpenTracker

class AngApplication : Application(), Configuration.Provider {
    companion object {
        // Set in onCreate; callers that may run earlier wrap it in runCatching.
        lateinit var application: AngApplication
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so anything the following calls reach can already read application.
        application = this
        SettingsManager.initApp(this)
        Diagnostics.schedule(this)
        registerActivityLifecycleCallbacks(AppOpenTracker)
    }

    // There is no manifest merger, so WorkManager's startup initializer never runs: it is set up on
    // first use from here instead.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
