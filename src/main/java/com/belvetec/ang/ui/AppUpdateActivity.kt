/*
 * Builds the update screen in code and drives checking for, downloading and installing an app
 * update. The layout is three card panels. Their buttons call fetch(), which hands the work to
 * UpdateEngine in a coroutine, or install(), which stages an installer session on the IO
 * dispatcher and then commits it. refresh() re-reads the current offer from AppUpdater and redraws
 * the status text and button visibility after each step, on resume, and when an installer result
 * intent arrives through onCreate or onNewIntent. One busy flag keeps fetch and install from
 * overlapping and disables the buttons while either runs.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.update.AppUpdater
import com.belvetec.ang.update.UpdateInstallStatus
import com.belvetec.ang.update.UpdateInstaller
import com.belvetec.ang.update.UpdateManifest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateActivity : BaseActivity() {
    /**
     * Internal rather than private, so code elsewhere in the module can reach the status view.
     */
    internal lateinit var status: TextView
    private lateinit var action: Button
    private lateinit var check: Button
    private lateinit var redownload: Button
    private lateinit var browser: Button
    /**
     * The manifest last read by refresh(); null means nothing is offered. The action and browser
     * clicks read this copy.
     */
    private var offer: UpdateManifest? = null
    /**
     * True while a fetch or install coroutine runs; their finally blocks clear it, and onResume
     * skips refresh() while it is set.
     */
    private var busy = false

    /**
     * The settings screen's result code says nothing about the grant, so the permission is checked
     * again here; if it is now allowed, install() continues.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            status.text = AppText.text(R.string.pro1_text_910821ba83)
        } else install()
    }

    override fun onCreate(state: Bundle?) {
        // Set before super.onCreate so the delegate applies the night mode while the activity is
        // being created.
        delegate.localNightMode = Pro1Ui.nightMode()
        super.onCreate(state)
        val ui = Pro1Ui(this)
        val root = ui.column(22)

        val panel = ui.column(22).also { it.background = ui.shape() }
        panel.addView(ui.text(AppText.text(R.string.pro1_text_9db1059252), 10f, Pro1Ui.purple, true))
        ui.gap(panel, 14)
        panel.addView(ui.brand(), LinearLayout.LayoutParams(-1, -2))
        ui.gap(panel, 8)
        panel.addView(ui.text((if (BuildConfig.IS_TV) "Android TV" else "Android") + " \u00b7 1.0.23", 13f, Pro1Ui.muted))
        ui.gap(panel, 10)
        panel.addView(ui.text(AppText.text(R.string.pro1_text_f81a421ea0), 14f, Pro1Ui.muted))
        ui.gap(panel, 20)
        // A polite live region lets screen readers announce status changes without interrupting.
        status = ui.text("", 14f).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        panel.addView(status)

        ui.gap(panel, 18)
        check = ui.button(AppText.text(R.string.pro1_text_fd309d8706)) { fetch(download = false) }
        panel.addView(check, LinearLayout.LayoutParams(-1, -2))
        ui.gap(panel, 8)
        action = ui.button(AppText.text(R.string.pro1_text_ef8d536a70), true) {
            val manifest = offer
            // Installs when the offered manifest's file is already ready, otherwise downloads it
            // first.
            if (manifest != null && AppUpdater.ready(this, manifest)) install() else fetch(download = true)
        }
        panel.addView(action, LinearLayout.LayoutParams(-1, -2))
        ui.gap(panel, 8)
        // Forces a fresh download even when a ready file exists.
        redownload = ui.button(AppText.text(R.string.pro1_text_dde8f04646)) { fetch(download = true, forceDownload = true) }
        panel.addView(redownload, LinearLayout.LayoutParams(-1, -2))
        ui.gap(panel, 8)
        browser = ui.button(AppText.text(R.string.pro1_text_fa4f03fb25)) {
            // Does nothing without an offer; if no activity can open the asset URL, the exception
            // is caught and reported in the status.
            offer?.let { manifest ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdater.asset(manifest).url)))
                } catch (e: Exception) {
                    status.text = AppText.text(R.string.pro1_text_adb57243da)
                }
            }
        }
        panel.addView(browser, LinearLayout.LayoutParams(-1, -2))
        root.addView(panel)

        ui.gap(root, 16)
        val updates = ui.column(20).also { it.background = ui.shape() }

        val autoUpdate = SwitchCompat(this).apply {
            text = AppText.text(R.string.pro1_text_17a6943723)
            textSize = 15f
            minHeight = ui.dp(52)
            setTextColor(Pro1Ui.ink)
            // The switch starts from the stored setting, and each toggle is written back at once.
            isChecked = AppUpdater.enabled(this@AppUpdateActivity)
            setOnCheckedChangeListener { _, on -> AppUpdater.setEnabled(this@AppUpdateActivity, on) }
        }
        if (BuildConfig.IS_TV) ui.tvFocus(autoUpdate)
        updates.addView(autoUpdate)

        ui.gap(updates, 10)
        updates.addView(ui.text(AppText.text(R.string.pro1_text_3bfd4c6005), 12f, Pro1Ui.muted))
        ui.gap(updates, 10)
        updates.addView(ui.text(getString(R.string.pro1_update_mirrors), 12f, Pro1Ui.muted))

        root.addView(updates)

        ui.gap(root, 16)
        val advanced = ui.column(20).also { it.background = ui.shape() }
        // Starts hidden; the button above flips it between GONE and VISIBLE.
        val advancedBody = ui.column().apply { visibility = View.GONE }
        advanced.addView(
            ui.button(AppText.text(R.string.pro1_text_da37b71365)) {
                advancedBody.visibility = if (advancedBody.visibility == View.GONE) View.VISIBLE else View.GONE
            },
            LinearLayout.LayoutParams(-1, -2)
        )
        ui.gap(advancedBody, 12)
        val source = ui.input("https://example.com/android/update.json").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(AppUpdater.source(this@AppUpdateActivity))
            maxLines = 4
        }
        advancedBody.addView(source, LinearLayout.LayoutParams(-1, -2))
        ui.gap(advancedBody, 10)
        advancedBody.addView(ui.button(AppText.text(R.string.pro1_text_b7ab66b89c)) {
            // Ignored while a fetch or install runs; if setSource throws, its message becomes the
            // status text.
            if (busy) return@button
            try {
                AppUpdater.setSource(this, source.text.toString().trim())
                refresh()
                // Assigned after refresh(), so this confirmation replaces the text refresh() just
                // wrote, including any persisted installer message.
                status.text = AppText.text(R.string.pro1_text_2f44103c92)
            } catch (e: Exception) {
                status.text = e.message.orEmpty()
            }
        }, LinearLayout.LayoutParams(-1, -2))
        advanced.addView(advancedBody)
        root.addView(advanced)

        // The root column is passed through ui.bounded with 760 before it goes into a
        // viewport-filling ScrollView.
        setContentViewWithToolbar(ScrollView(this).apply { background = ui.backdrop(); addView(ui.bounded(root, 760)); isFillViewport = true }, title = AppText.text(R.string.pro1_text_1392090686))
        findViewById<Toolbar?>(R.id.toolbar)?.let {
            it.setBackgroundColor(Pro1Ui.surface)
            it.setTitleTextColor(Pro1Ui.ink)
        }

        // The views are filled first, then the launching intent is checked in case an installer
        // callback started the activity.
        refresh()
        handleInstallResult(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later getIntent calls see the newest intent and not the one from launch.
        setIntent(intent)
        handleInstallResult(intent)
    }

    private fun handleInstallResult(result: Intent) {
        // Intents that UpdateInstaller does not accept as install results are ignored.
        if (!UpdateInstaller.accepts(this, result)) return
        // A missing status extra is treated as STATUS_FAILURE.
        val code = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        UpdateInstaller.saveMessage(this, UpdateInstallStatus.describe(code, result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)))
        // Swapped for a plain intent so that recreating the activity does not process the same
        // result again.
        setIntent(Intent(this, AppUpdateActivity::class.java))
        refresh()
        // For a pending user action the system puts a confirmation intent in EXTRA_INTENT, and
        // starting it shows the install prompt.
        if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = result.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            try {
                // A null intent makes requireNotNull throw into the catch, so a missing intent and
                // a failed start both save the same message.
                requireNotNull(confirm) { AppText.text(R.string.pro1_text_3a303b8fca) }
                startActivity(confirm)
            } catch (e: Exception) {
                UpdateInstaller.saveMessage(this, AppText.text(R.string.pro1_text_3f43dc018e))
                refresh()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The lateinit check guards against a resume before the views exist, and a running task's
        // status text is left untouched.
        if (this::status.isInitialized && !busy) refresh()
    }

    internal fun refresh() {
        val manifest = AppUpdater.offer(this)
        offer = manifest
        // The redownload and browser buttons are shown only while an offer exists.
        redownload.visibility = if (manifest == null) View.GONE else View.VISIBLE
        browser.visibility = redownload.visibility
        if (manifest == null) {
            // A blank source and a set source with no offer get different messages.
            status.text = if (AppUpdater.source(this).isBlank()) {
                AppText.text(R.string.pro1_text_16ae1c7cf6)
            } else {
                AppText.text(R.string.pro1_text_29f2e59ff8)
            }
            action.visibility = View.GONE
        } else {
            val ready = AppUpdater.ready(this, manifest)
            // The size is whole mebibytes by integer division; for example, 15,728,640 bytes gives
            // 15, and anything under 1 MiB shows 0.
            status.text = AppText.text(R.string.pro1_text_25d18d01e1, manifest.versionName) +
                (if (ready) AppText.text(R.string.pro1_text_ec165de165)
                else AppText.text(R.string.pro1_text_b2bb5b13a9, AppUpdater.asset(manifest).size / 1024 / 1024)) +
                "\n\n" + manifest.notes
            action.visibility = View.VISIBLE
            action.text = if (ready) AppText.text(R.string.pro1_text_ee9b831f8c) else AppText.text(R.string.pro1_text_ef8d536a70)
        }
        // The persisted installer message is appended last, so it survives every redraw until
        // UpdateInstaller changes it.
        val persisted = UpdateInstaller.message(this)
        if (persisted.isNotBlank()) status.append("\n\n$persisted")
    }

    private fun fetch(download: Boolean, forceDownload: Boolean = false) {
        if (busy) return
        busy = true
        check.isEnabled = false
        action.isEnabled = false
        redownload.isEnabled = false
        // The wording differs between download and check-only.
        status.text = if (download) AppText.text(R.string.pro1_text_701734f5fa) else AppText.text(R.string.pro1_text_7aac9b28aa)
        // The coroutine is tied to the activity lifecycle; finally re-enables the buttons even if
        // the fetch throws or is cancelled.
        lifecycleScope.launch {
            try {
                UpdateEngine.fetch(this@AppUpdateActivity, download, forceDownload)
            } finally {
                busy = false
                check.isEnabled = true
                action.isEnabled = true
                redownload.isEnabled = true
            }
        }
    }

    private fun install() {
        // Re-reads the offer from AppUpdater rather than the field and quietly returns when there
        // is none.
        val manifest = AppUpdater.offer(this) ?: return
        if (busy) return
        // From Android O the app needs the per-app unknown-sources permission; the user is sent to
        // settings, and the launcher resumes install() on return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            status.text = AppText.text(R.string.pro1_text_623d1fd0d6)
            try {
                permission.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            } catch (e: Exception) {
                status.text = AppText.text(R.string.pro1_text_e344321a95)
            }
            return
        }
        busy = true
        action.isEnabled = false
        check.isEnabled = false
        redownload.isEnabled = false
        status.text = AppText.text(R.string.pro1_text_afde4ce959)
        lifecycleScope.launch {
            // Declared outside try so the finally block can see whether a session was created and
            // committed.
            var id: Int? = null
            var committed = false
            try {
                // Session staging runs off the main thread, and the resulting session id is
                // captured for the commit.
                withContext(Dispatchers.IO) { id = installSession(this@AppUpdateActivity, manifest) }
                UpdateInstaller.commit(this@AppUpdateActivity, requireNotNull(id))
                committed = true
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error text is cut to 160 characters before it is saved for refresh() to
                // display.
                UpdateInstaller.saveMessage(this@AppUpdateActivity, AppText.text(R.string.pro1_text_adc2e58228, e.message.orEmpty().take(160)))
                refresh()
            } finally {
                // A staged session that never got committed is dropped
                if (!committed) id?.let { runCatching { packageManager.packageInstaller.abandonSession(it) } }
                // The buttons and busy flag are restored on success, failure and cancellation
                // alike.
                busy = false
                action.isEnabled = true
                check.isEnabled = true
                redownload.isEnabled = true
            }
        }
    }

}
