/*
 * Forwards activity start and stop events, stamped with the elapsed-realtime clock, into one
 * shared ForegroundSession, and exposes that session's claim result through claim. Each activity
 * start also schedules the mobile notification worker. The remaining lifecycle callbacks do
 * nothing.
 */
package com.belvetec.ang.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock

import com.belvetec.ang.notifications.MobileNotificationWorker

object AppOpenTracker : Application.ActivityLifecycleCallbacks {

    private val session = ForegroundSession()

    fun claim(): Boolean = session.claim()

    override fun onActivityStarted(activity: Activity) {
        // elapsedRealtime is monotonic, so start and stop times stay comparable even if the wall
        // clock changes.
        session.start(SystemClock.elapsedRealtime())
        MobileNotificationWorker.schedule(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // Also passes whether the activity is stopping because of a configuration change.
        session.stop(
            now = SystemClock.elapsedRealtime(),
            changingConfiguration = activity.isChangingConfigurations,
        )
    }

    override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
