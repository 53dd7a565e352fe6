package com.belvetec.ang.update

import android.content.Context
import android.os.Build
import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException
import okhttp3.Request

/**
 * Blocking; AppUpdater.check runs it on the IO dispatcher. Holds update.lock, the lock setSource
 * takes, so a source change never lands in the middle of a check or download.
 */
internal fun AppUpdater.checkInBackground(
    context: Context,
    automatic: Boolean,
    download: Boolean,
    forceDownload: Boolean,
): UpdateManifest? = RandomAccessFile(File(directory(context), "update.lock"), "rw").use { lockFile ->
    val lock = try {
        lockFile.channel.tryLock()
    } catch (_: OverlappingFileLockException) {
        null
    } ?: throw IOException(AppText.text(R.string.pro1_text_717e75f34f))
    lock.use { checkLocked(context, automatic, download, forceDownload) }
}

private fun AppUpdater.checkLocked(context: Context, automatic: Boolean, download: Boolean, forceDownload: Boolean): UpdateManifest? {
    val directory = directory(context)
    val source = source(context)
    require(UpdateManifest.https(source)) { AppText.text(R.string.pro1_text_79b33efbf0) }
    val json = feedClient.newCall(Request.Builder().url(source).build()).execute().use { response ->
        if (response.code == 404) throw IOException(AppText.text(R.string.pro1_text_fe13e5ce7f))
        if (!response.isSuccessful) throw IOException(AppText.text(R.string.pro1_text_402b41cb31, response.code))
        String(readBytesBounded(response.body.byteStream(), 1 shl 20), Charsets.UTF_8)
    }
    val manifest = UpdateManifest.parse(json, context.packageName)
    val available = File(directory, "available.json")
    // The feed is the authority: an offer it no longer makes is dropped from the screen too.
    if (manifest.versionCode <= currentVersion(context)) return null.also { available.delete() }
    if (manifest.minSdk > Build.VERSION.SDK_INT) {
        available.delete()
        throw IllegalStateException(AppText.text(R.string.pro1_text_7b33428a43))
    }
    try {
        // Renamed into place, so offer() never reads a half-written manifest.
        val temporary = File(directory, "available.tmp")
        temporary.writeText(json)
        check(temporary.renameTo(available))
    } catch (e: Exception) {
        throw IOException(AppText.text(R.string.pro1_text_b478b546a5), e)
    }
    // Posted before any download, so a failed download still tells the user of the offer.
    if (automatic) UpdateNotifications.show(context, manifest)
    val file = apkFile(context, manifest)
    if (!download || (file.isFile && !forceDownload)) return manifest
    val apk = asset(manifest)
    // Only a file that passed verify gets the apkFile name, which is what ready() looks for.
    val part = File(directory, file.name + ".part")
    try {
        client.newCall(Request.Builder().url(apk.url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException(AppText.text(R.string.pro1_text_6f08d71453, "HTTP ${response.code}"))
            part.outputStream().use { UpdateIntegrity.copy(response.body.byteStream(), it, apk) }
        }
        verify(context, manifest, part)
        if (!part.renameTo(file)) throw IOException(AppText.text(R.string.pro1_text_23f52fbb5f))
    } finally {
        part.delete()
    }
    // APKs of older offers are never installed any more.
    directory.listFiles { it: File -> it.extension == "apk" && it != file }?.forEach { it.delete() }
    return manifest
}
