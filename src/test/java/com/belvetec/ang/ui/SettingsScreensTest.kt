/*
 * Runs the settings screens under Robolectric and checks that each one reaches the stored state or
 * the built result. Views are found by text, clicked through their nearest clickable ancestor, and
 * document pickers are answered by replaying the started activity's request with a content URI.
 * The shadow content resolver serves those URIs, for a backup round trip and a geo file import.
 * The other tests check the log screen and clipboard, routing rules in the built core config, the
 * per-app choice recorded by ShadowTunBuilder, the about screen and a switch of app language.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.CoreTestKit
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.util.LogUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import stubs.ShadowTunBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    /**
     * A getter, so each use reads the application current in that test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun views(view: View): Sequence<View> =
        sequenceOf(view) + if (view is ViewGroup) (0 until view.childCount).asSequence().flatMap { views(view.getChildAt(it)) } else emptySequence()

    /**
     * Returns the first TextView in depth-first order whose text contains label as a substring,
     * not as an exact match.
     */
    private fun Activity.find(label: String) = views(window.decorView).firstOrNull { it is TextView && label in it.text }

    private fun Activity.shows(label: String) = find(label) != null

    private fun Activity.click(label: String) {
        var view = find(label)!!
        // Climbs to the nearest clickable ancestor; it fails with an exception if none exists
        // before the root.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
    }

    private fun Activity.click(label: Int) = click(getString(label))

    /** Answers the document picker the last click opened with uri. */
    private fun Activity.pick(action: String, uri: Uri) {
        // nextStartedActivityForResult takes the request off the queue, so each pick answers only
        // the picker the last click opened.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun backupRestoresWhatItSaved() {
        ClientPreferences.set("pro1_theme", "dark")
        MmkvManager.encodeSubscription("s1", SubscriptionItem("Sub"))
        val guid = MmkvManager.encodeServerConfig("", ProfileItem(subscriptionId = "s1", remarks = "A"))
        val uri = Uri.parse("content://docs/backup.json")
        val resolver = shadowOf(app.contentResolver)
        val saved = ByteArrayOutputStream()
        // The backup's written bytes are captured here and later fed back as the input stream of
        // the same URI.
        resolver.registerOutputStream(uri, saved)
        val screen = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        screen.click(R.string.pro1_backup_save)
        screen.pick(Intent.ACTION_CREATE_DOCUMENT, uri)
        // Settings and the subscription are wiped, so the values checked below can only come from
        // the restore.
        MmkvManager.resetClientSettings()
        MmkvManager.removeSubscription("s1")
        resolver.registerInputStream(uri, saved.toByteArray().inputStream())
        screen.click(R.string.pro1_backup_restore)
        screen.pick(Intent.ACTION_OPEN_DOCUMENT, uri)
        assertEquals("dark", ClientPreferences.string("pro1_theme"))
        assertEquals("Sub", MmkvManager.decodeSubscription("s1")?.remarks)
        assertEquals(guid, MmkvManager.decodeServerList("s1").single())
        assertEquals("A", MmkvManager.decodeServerConfig(guid)?.remarks)
        // A file that is no backup changes nothing.
        listOf("{}", "{\"settings\":{\"k\":[1]}}").forEach {
            assertTrue(runCatching { MmkvManager.importStores(it) }.isFailure)
        }
        assertEquals("dark", ClientPreferences.string("pro1_theme"))
    }

    @Test
    fun logScreenShowsCopiesAndClearsRecentLines() {
        // The screen shows the line as level letter, tag and message, as checked next.
        LogUtil.w("Core", "handshake failed")
        val screen = Robolectric.buildActivity(LogcatActivity::class.java).setup().get()
        assertTrue(screen.shows("W/Core: handshake failed"))
        screen.click(R.string.pro1_logcat_copy)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        // endsWith allows earlier log lines before this one in the copied text.
        assertTrue(clip.endsWith("W/Core: handshake failed"))
        screen.click(R.string.pro1_logcat_clear)
        assertTrue(LogUtil.recent().isEmpty())
        assertTrue(screen.shows(screen.getString(R.string.pro1_logcat_empty)))
    }

    @Test
    fun geoFilesAreAddedListedAndDeleted() {
        val uri = Uri.parse("content://docs/primary%3ADownload%2Fgeoip.dat")
        shadowOf(app.contentResolver).registerInputStream(uri, "GEO".byteInputStream())
        val screen = Robolectric.buildActivity(UserAssetActivity::class.java).setup().get()
        // The add action must open an OPEN_DOCUMENT picker; the file is saved under assets with
        // the last path segment of the document id.
        screen.click(R.string.pro1_text_559a87f7cc)
        screen.pick(Intent.ACTION_OPEN_DOCUMENT, uri)
        val file = File(app.filesDir, "assets/geoip.dat")
        assertEquals("GEO", file.readText())
        assertTrue(screen.shows("geoip.dat"))
        screen.click("geoip.dat")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Running the main looper lets the deletion and the list refresh finish before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(file.exists())
        assertTrue(screen.shows(screen.getString(R.string.pro1_asset_empty)))
    }

    @Test
    fun routingRuleReachesTheBuiltConfig() {
        val guid = CoreTestKit.selectServer()
        val screen = Robolectric.buildActivity(RoutingSettingActivity::class.java).setup().get()
        val input = views(screen.window.decorView).filterIsInstance<EditText>().single()
        // The line with the "via" action is rejected, and with it the whole text: the stored rules
        // stay as they were.
        input.setText("direct:geosite:category-ru\nvia:example.com")
        screen.click(R.string.pro1_settings_002)
        assertEquals("", ClientPreferences.string(CoreConfigManager.ROUTING_RULES))
        // The blank line is skipped, and both valid rules are saved.
        input.setText("direct:geosite:category-ru\n\nblock:10.1.0.0/16")
        screen.click(R.string.pro1_settings_002)
        val config = CoreConfigManager.getV2rayConfig(app, guid).content
        // The direct rule becomes a domain rule and the block rule an ip rule in the JSON the core
        // config is built from.
        assertTrue(config.contains("\"domain\":[\"geosite:category-ru\"],\"outboundTag\":\"direct\""))
        assertTrue(config.contains("\"ip\":[\"10.1.0.0/16\"],\"outboundTag\":\"block\""))
    }

    @Test
    @Config(shadows = [ShadowTunBuilder::class])
    fun perAppChoiceReachesTheVpnBuilder() {
        val mail = "org.example.mail"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = mail
            applicationInfo = ApplicationInfo().apply { packageName = mail }
        })
        val screen = Robolectric.buildActivity(PerAppProxyActivity::class.java).setup().get()
        screen.click(R.string.pro1_per_app_mode)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        screen.click(mail)
        CoreTestKit.selectServer()
        // allowed is shared across runs, so it is cleared before this service start.
        ShadowTunBuilder.allowed.clear()
        // Starting the service builds the tunnel, and ShadowTunBuilder records the allowed
        // packages.
        Robolectric.buildService(CoreVpnService::class.java).create().startCommand(0, 1).destroy()
        assertEquals(listOf(mail), ShadowTunBuilder.allowed)
    }

    @Test
    fun aboutShowsVersionsAndLicences() {
        val screen = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Both the app's version and the native library's version appear on the screen.
        assertTrue(screen.shows("1.0.23") && screen.shows(CoreNativeManager.getLibVersion()))
        assertTrue(screen.shows("Xray-core"))
    }

    @Test
    fun theLanguageChoiceTurnsTheScreensToEnglish() {
        val appearance = Intent(app, ClientSettingsActivity::class.java).putExtra("section", "appearance")
        val screen = Robolectric.buildActivity(ClientSettingsActivity::class.java, appearance).setup().get()
        screen.click("Язык приложения")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        shadowOf(Looper.getMainLooper()).idle()
        // The screen recreates itself; a screen opened afterwards speaks the choice too.
        assertTrue(Robolectric.buildActivity(ClientSettingsActivity::class.java, appearance).setup().get().shows("App language"))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // A HomeActivity created afterwards resolves its strings in English as well, so the choice
        // applies to the whole app.
        assertEquals("Settings", home.getString(R.string.pro1_text_7f17c7c62a))
        assertTrue(home.shows("Settings") && !home.shows("Настройки"))
    }
}
