package com.belvetec.ang.ui

import com.belvetec.ang.update.UpdateManifest
import kotlin.jvm.internal.Ref

// The bodies live beside the screen, in AppUpdateActivityFetch.kt and AppUpdateActivityInstall.kt.
object UpdateEngine {
    suspend fun fetch(activity: AppUpdateActivity, download: Boolean, forceDownload: Boolean) =
        activity.fetch(download, forceDownload)
}

suspend fun installSession(activity: AppUpdateActivity, manifest: UpdateManifest): Int =
    Ref.ObjectRef<Int?>().also { activity.prepare(it, manifest) }.element!!
