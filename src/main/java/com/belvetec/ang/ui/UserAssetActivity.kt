package com.belvetec.ang.ui

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import java.io.File

/** The geo data files in the directory the core reads them from (CoreNativeManager.initCoreEnv). */
class UserAssetActivity : BaseActivity() {
    private val dir get() = File(filesDir, "assets").apply { mkdirs() }

    private val add = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            if (runCatching { copy(uri) }.isFailure) Toast.makeText(this, getString(R.string.pro1_asset_failed), Toast.LENGTH_LONG).show()
            render()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }

    private fun render(): Unit = showPage(getString(R.string.pro1_settings_078)) { content ->
        val card = card(content, getString(R.string.pro1_settings_079))
        val files = dir.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
        if (files.isEmpty()) note(card, getString(R.string.pro1_asset_empty))
        val delete = AppText.text(R.string.pro1_text_86ea33aef5)
        files.forEach { file ->
            card.addView(settingRow(file.name, Formatter.formatShortFileSize(this@UserAssetActivity, file.length()), delete) {
                AlertDialog.Builder(this@UserAssetActivity)
                    .setTitle(getString(R.string.pro1_asset_delete, file.name))
                    .setPositiveButton(delete) { _, _ ->
                        file.delete()
                        render()
                    }
                    .setNegativeButton(getString(R.string.pro1_settings_003), null)
                    .show()
            })
        }
        note(card, getString(R.string.pro1_asset_note))
        gap(content, 12)
        content.addView(button(AppText.text(R.string.pro1_text_559a87f7cc), true) { add.launch(arrayOf("*/*")) })
    }

    /** Keeps the picked file's own name (geoip.dat, geosite.dat), which the rules refer to. */
    private fun copy(uri: Uri) {
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
        contentResolver.openInputStream(uri)!!.use { input ->
            File(dir, File(name!!).name).outputStream().use { input.copyTo(it) }
        }
    }
}
