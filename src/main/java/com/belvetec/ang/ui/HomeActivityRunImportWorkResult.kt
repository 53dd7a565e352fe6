/*
 * Runs the work synchronously in the caller's coroutine and returns its string.
 */
package com.belvetec.ang.ui

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runImportWorkResult(work: () -> String): String {
    return work()
}
