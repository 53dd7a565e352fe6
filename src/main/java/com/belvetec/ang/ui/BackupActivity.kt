/*
 * Lets the user export all stores to a JSON document and import them back through the system file
 * pickers. Both paths run their work inside done, which turns any exception into a failure toast
 * and returns whether it worked. A restore recreates the activity only when the import went
 * through. Before that, it reruns SettingsManager.initApp and applies the launcher icon from the
 * restored preference.
 */
package com.belvetec.ang.ui

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.settings.LauncherIcon

/** Saves the settings, subscriptions and servers to a file the user picks, and restores them. */
class BackupActivity : BaseActivity() {
    private val save = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { done(R.string.pro1_backup_saved) { write(it) } }
    }

    private val restore = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // The restored theme and language show at once.
        if (uri != null && done(R.string.pro1_backup_restored) { read(uri) }) recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showPage(getString(R.string.pro1_settings_019)) { content ->
            val card = card(content, getString(R.string.pro1_settings_070))
            note(card, getString(R.string.pro1_settings_071))
            card.addView(settingRow(getString(R.string.pro1_backup_save), getString(R.string.pro1_backup_save_hint)) {
                // The name is only the picker's suggestion; the user can change it.
                save.launch("pro1vpn-backup.json")
            })
            card.addView(settingRow(getString(R.string.pro1_backup_restore), getString(R.string.pro1_backup_restore_hint)) {
                // Pickers label .json files differently, so any file may be picked; import checks it.
                restore.launch(arrayOf("*/*"))
            })
        }
    }

    /**
     * A null stream makes !! throw, and done reports that as a failed save.
     */
    private fun write(uri: Uri) = contentResolver.openOutputStream(uri)!!.use { it.write(MmkvManager.exportStores().toByteArray()) }

    private fun read(uri: Uri) {
        // The whole file is read into memory and decoded as UTF-8 before importStores sees it.
        MmkvManager.importStores(contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
        SettingsManager.initApp(this)
        // The launcher entry is a component state, not a setting, so it is set to the restored one.
        LauncherIcon.apply(this, ClientPreferences.string("pro1_launcher_icon", "Default"))
    }

    private fun done(success: Int, job: () -> Unit): Boolean {
        // runCatching catches every exception, so a bad file or a failing import shows a toast
        // instead of crashing the activity.
        val ok = runCatching(job).isSuccess
        Toast.makeText(this, getString(if (ok) success else R.string.pro1_backup_failed), Toast.LENGTH_LONG).show()
        return ok
    }
}
