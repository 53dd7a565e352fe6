package com.belvetec.ang.update

import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

object UpdateIntegrity {
    /** Throws on a size or SHA-256 that differs from apk; output then holds bytes to discard. */
    fun copy(input: InputStream, output: OutputStream, apk: UpdateApk) {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // Checked before writing, so a server sending more than announced cannot fill the disk.
            if (total > apk.size) throw IOException(AppText.text(R.string.pro1_text_8bf7a5803c))
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
        }
        if (total < apk.size) throw IOException(AppText.text(R.string.pro1_text_e24327a11f))
        if (digest.digest().joinToString("") { "%02x".format(it) } != apk.sha256) {
            throw IOException(AppText.text(R.string.pro1_text_70c6a5a3ef))
        }
    }
}
