/*
 * Keeps self-update state in an "app-updates" folder under filesDir: the feed URL, an off-switch
 * marker file, the cached available.json manifest and downloaded APKs. setSource stores a new URL
 * under a file lock, drops the cached manifest and reschedules AppUpdateWorker. offer turns the
 * cached manifest into an offer only when it is newer than the installed build and fits the device
 * SDK, and asset and apkFile derive the chosen APK and its file path from that offer. verify
 * streams a file through UpdateIntegrity, then hands the archive's and the installed package's
 * details to UpdatePackagePolicy.
 */
package com.belvetec.ang.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

object AppUpdater {
    /**
     * Redirects are refused on both plain and TLS hops, and callTimeout caps the whole call at 8
     * minutes, while readTimeout only limits each gap between reads.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.MINUTES)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Derived from client, so it keeps the no-redirect rules and connect timeout, with much
     * shorter read and call limits.
     */
    internal val feedClient = client.newBuilder()
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    fun directory(context: Context): File = File(context.filesDir, "app-updates").apply { mkdirs() }
    /**
     * Any read failure, including a missing source.txt, falls back to the default URL; stored text
     * is trimmed.
     */
    fun source(context: Context): String = runCatching {
        File(directory(context), "source.txt").readText().trim()
    }.getOrDefault("https://updates.example/updates/android/update.json")

    fun setSource(context: Context, url: String) {
        require(UpdateManifest.https(url)) { AppText.text(R.string.pro1_text_e92e70b3bd) }
        // tryLock does not wait: a lock held by another process gives null and one held in this
        // process throws, and both end in IOException.
        RandomAccessFile(File(directory(context), "update.lock"), "rw").use { lockFile ->
            val lock = try {
                lockFile.channel.tryLock()
            } catch (_: OverlappingFileLockException) {
                null
            } ?: throw IOException(AppText.text(R.string.pro1_text_dbb12d0ed5))
            lock.use {
                // An unchanged URL leaves the cached manifest in place.
                if (url != source(context)) {
                    // Writing to source.tmp and renaming keeps source.txt whole; check throws
                    // IllegalStateException if the rename fails.
                    val sourceTmp = File(directory(context), "source.tmp")
                    sourceTmp.writeText(url)
                    check(sourceTmp.renameTo(File(directory(context), "source.txt")))
                    // Deleting the cached manifest stops offer from returning data fetched from
                    // the old feed.
                    File(directory(context), "available.json").delete()
                }
            }
        }
        // Runs after the lock is released, even when the URL was unchanged.
        AppUpdateWorker.schedule(context, true)
    }

    /**
     * Only the marker's existence matters, not its text.
     */
    fun enabled(context: Context): Boolean = !File(directory(context), "disabled").exists()

    fun setEnabled(context: Context, enabled: Boolean) {
        val marker = File(directory(context), "disabled")
        if (enabled) marker.delete() else marker.writeText("disabled")
        AppUpdateWorker.schedule(context)
    }

    fun currentVersion(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return PackageInfoCompat.getLongVersionCode(info)
    }

    /**
     * Example: installed versionCode 41, manifest versionCode 42 with minSdk 26 on SDK 34 gives
     * the manifest; versionCode 41 or minSdk 35 gives null, as do read or parse errors.
     */
    fun offer(context: Context): UpdateManifest? = runCatching {
        File(directory(context), "available.json").readText().let {
            UpdateManifest.parse(it, context.packageName)
        }.takeIf { it.versionCode > currentVersion(context) && it.minSdk <= Build.VERSION.SDK_INT }
    }.getOrNull()

    fun asset(offer: UpdateManifest): UpdateApk =
        offer.select(Build.SUPPORTED_ABIS.toList())
            ?: throw IllegalArgumentException(AppText.text(R.string.pro1_text_7bb89628b9))

    /**
     * Version 42 gives "42-<sha256>.apk", so different assets of one version get separate files.
     */
    fun apkFile(context: Context, offer: UpdateManifest): File =
        File(directory(context), "${offer.versionCode}-${asset(offer).sha256}.apk")

    /**
     * Checks only that the file exists; verify checks its contents.
     */
    fun ready(context: Context, offer: UpdateManifest): Boolean = apkFile(context, offer).isFile

    suspend fun check(
        context: Context,
        download: Boolean,
        automatic: Boolean = false,
        forceDownload: Boolean = false,
    ): UpdateManifest? =
        withContext(Dispatchers.IO) {
            checkInBackground(context, automatic, download, forceDownload)
        }

    fun verify(context: Context, offer: UpdateManifest, file: File) {
        // Only the integrity check matters here, so the copied bytes are discarded.
        file.inputStream().use {
            UpdateIntegrity.copy(it, object : OutputStream() {
                override fun write(b: Int) = Unit
                override fun write(b: ByteArray, off: Int, len: Int) = Unit
            }, asset(offer))
        }

        // SDK 28 and above use signing certificates; older versions use the deprecated signatures
        // flag.
        val installedFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val archiveFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

        val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, archiveFlags)
            ?: throw IOException(AppText.text(R.string.pro1_text_45b91d3de1))
        val installed = context.packageManager.getPackageInfo(context.packageName, installedFlags)
        // A missing applicationInfo is treated as the highest possible minimum SDK.
        val minSdk = archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE
        UpdatePackagePolicy.validate(
            offer, context.packageName, PackageInfoCompat.getLongVersionCode(installed),
            archive.packageName, PackageInfoCompat.getLongVersionCode(archive), archive.versionName,
            minSdk, Build.VERSION.SDK_INT, verifySigners(installed), verifySigners(archive),
        )
    }

    /**
     * A null signingInfo yields an empty set; the set form ignores signer order and duplicates.
     */
    private fun verifySigners(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners.orEmpty()
        } else {
            @Suppress("DEPRECATION")
            info.signatures.orEmpty()
        }
        return signatures.map { it.toCharsString() }.toSet()
    }

    /**
     * Reads 4096-byte chunks and throws IllegalArgumentException as soon as the total would pass
     * limit; with limit 10000, reads of 4096, 4096 and 1808 pass, while a further byte fails.
     */
    internal fun readBytesBounded(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return output.toByteArray()
            require(output.size() + read <= limit) {
                AppText.text(R.string.pro1_text_b528f5deed)
            }
            output.write(buffer, 0, read)
        }
    }
}
