/*
 * Writes the result of preparing the given update manifest into the reference the caller supplies.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.update.UpdateInstaller
import com.belvetec.ang.update.UpdateManifest

import kotlin.jvm.internal.Ref

internal suspend fun AppUpdateActivity.prepare(preparedSession: Ref.ObjectRef<Int?>, info: UpdateManifest) {
    preparedSession.element = UpdateInstaller.prepare(this, info)
}
