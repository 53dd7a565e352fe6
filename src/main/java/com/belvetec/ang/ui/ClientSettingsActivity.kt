/*
 * Builds a scrollable settings screen entirely in code, one section at a time, and stores each
 * control's value in ClientPreferences under a string key. The "section" intent extra picks which
 * builder render() runs; an unknown or missing section shows the hub page, whose actions open
 * other sections as new instances of this activity. Each builder calls group() to start a card and
 * then adds actions, notes, toggles, choices and text or number fields to that card, so group()
 * has to run before any row is added. Choice and field dialogs save the new value and then call
 * render(), which rebuilds the whole view tree and keeps the scroll offset.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.belvetec.ang.R
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.service.OnDemandService
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.settings.LauncherIcon
import com.belvetec.ang.subscription.SubscriptionRequestPolicy
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.Utils

import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each page is a separate instance of this activity, so pressing Back returns to the page that
 * opened it.
 */
class ClientSettingsActivity : BaseActivity() {
    /**
     * Recreated by every render(); the builder helpers read this field, so they always use the
     * current instance.
     */
    private lateinit var ui: Pro1Ui
    /**
     * Outer column that groups and their cards are appended to; replaced on each render().
     */
    private lateinit var content: LinearLayout
    /**
     * The card that the latest group() call created; action, note, toggle, choice and field rows
     * are appended here, so calling one before any group() would throw on the uninitialized
     * lateinit.
     */
    private lateinit var card: LinearLayout
    /**
     * Null until the first render(), which is why the saved scroll offset falls back to 0.
     */
    private var pageScroll: ScrollView? = null
    private var section = ""
    /**
     * Snapshot of ClientPreferences.restartToken() taken at creation, compared again in
     * onResume().
     */
    private var appearanceToken = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Captured before the first render so that a change made on another screen can be detected
        // when this one resumes.
        appearanceToken = ClientPreferences.restartToken()
        section = intent.getStringExtra("section").orEmpty()
        render()
    }

    override fun onResume() {
        super.onResume()
        // If the token changed while this screen was in the background, recreate() rebuilds it; an
        // unchanged token leaves the current view tree in place.
        if (appearanceToken != ClientPreferences.restartToken()) recreate()
    }

    private fun render() {
        // Read before the old ScrollView is replaced; on the first render there is no view yet, so
        // the offset is 0.
        val returnScroll = pageScroll?.scrollY ?: 0
        ui = Pro1Ui(this)
        content = ui.column(20)
        // Every section string without a branch here, including the empty string from a missing
        // extra, falls through to hub().
        when (section) {
            "appearance" -> appearance()
            "connection" -> connection()
            "tunnel" -> tunnel()
            "providers" -> providers()
            "ping" -> ping()
            "proxy" -> proxy()
            "dns" -> dns()
            "fragment" -> fragment()
            "mux" -> mux()
            "performance" -> performance()
            "network" -> networkInfo()
            "about" -> about()
            else -> hub()
        }
        val scroll = ScrollView(this).apply {
            background = ui.backdrop()
            isFillViewport = true
            // Content is wrapped by ui.bounded with a 760 value before being added to the scroll
            // view.
            addView(ui.bounded(content, 760))
        }
        // Stored so that the next render() can read this view's scroll offset before replacing it.
        pageScroll = scroll
        setContentViewWithToolbar(
            scroll,
            title = titles[section] ?: getString(R.string.pro1_settings_000),
        )
        // Keep the previous scroll position after a re-render.
        scroll.post { scroll.scrollTo(0, returnScroll) }
        // Runs after setContentViewWithToolbar, because the toolbar can only be found once that
        // layout is in place; the safe call skips styling if no view has that id.
        findViewById<Toolbar>(R.id.toolbar)?.let {
            it.setBackgroundColor(Pro1Ui.surface)
            it.setTitleTextColor(Pro1Ui.ink)
        }
    }

    private fun hub() {
        group(getString(R.string.pro1_settings_005))
        action(getString(R.string.pro1_settings_006), getString(R.string.pro1_settings_007)) { page("appearance") }
        group(getString(R.string.pro1_settings_008))
        action(getString(R.string.pro1_settings_009), getString(R.string.pro1_settings_010)) { page("connection") }
        action(getString(R.string.pro1_settings_011), getString(R.string.pro1_settings_012)) { page("tunnel") }
        group(getString(R.string.pro1_settings_013))
        action(getString(R.string.pro1_settings_014), getString(R.string.pro1_settings_015)) { page("providers") }
        action(getString(R.string.pro1_settings_016), getString(R.string.pro1_settings_017)) { page("ping") }
        group(getString(R.string.pro1_settings_018))
        action(getString(R.string.pro1_settings_019), getString(R.string.pro1_settings_020)) { open(BackupActivity::class.java) }
        action(getString(R.string.pro1_settings_021)) { open(AppUpdateActivity::class.java) }
        action(getString(R.string.pro1_notify_title)) { open(NotificationsActivity::class.java) }
        action(getString(R.string.pro1_settings_022)) { page("about") }
        group(getString(R.string.pro1_settings_023))
        action(getString(R.string.pro1_settings_024)) { page("performance") }
        toggle(getString(R.string.pro1_settings_025), "pro1_disconnect_locked", description = getString(R.string.pro1_settings_026))
        toggle(getString(R.string.pro1_settings_027), "pro1_memory_monitor")
        action(getString(R.string.pro1_settings_028)) { open(DiagnosticsActivity::class.java) }
        action(getString(R.string.pro1_settings_029)) { open(LogcatActivity::class.java) }
        action(getString(R.string.pro1_settings_030)) { open(SettingsActivity::class.java) }
        action(getString(R.string.pro1_settings_031), getString(R.string.pro1_settings_032)) {
            // Reset confirmation: the positive button runs the reset steps in order, and Cancel
            // only closes the dialog.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.pro1_settings_033))
                .setMessage(getString(R.string.pro1_settings_034))
                .setPositiveButton(getString(R.string.pro1_settings_035)) { _, _ ->
                    ClientPreferences.set("pro1_on_demand", "off")
                    // The on-demand mode is set to "off" and synced before the VPN service is
                    // stopped.
                    OnDemandService.sync(this)
                    CoreServiceManager.stopVService(this)
                    // After the stored client settings are reset, initApp runs again, the launcher
                    // icon goes back to "Default", and recreate() redraws the screen from the new
                    // values.
                    MmkvManager.resetClientSettings()
                    SettingsManager.initApp(this)
                    LauncherIcon.apply(this, "Default")
                    recreate()
                }
                .setNegativeButton(getString(R.string.pro1_settings_003), null)
                .show()
        }
    }

    private fun appearance() {
        group(getString(R.string.pro1_settings_036))
        // Horizontal row of theme previews; each preview draws its own colours instead of reading
        // them from the current theme.
        val swatches = ui.row().apply { setPadding(ui.dp(10), ui.dp(12), ui.dp(10), ui.dp(8)) }
        listOf(
            Triple("light", R.string.pro1_settings_039, 0xFFF5F2FC.toInt()),
            Triple("dark", R.string.pro1_settings_040, 0xFF14111C.toInt()),
            Triple("green", R.string.pro1_settings_041, 0xFF08140D.toInt()),
        ).forEach { (value, label, color) ->
            val swatch = ui.column(10).apply {
                // The border uses Pro1Ui.purple only for the theme whose value matches the stored
                // "pro1_theme" (default "auto"), so when "auto" is stored no swatch is
                // highlighted.
                background = ui.shape(
                    color,
                    16,
                    if (ClientPreferences.string("pro1_theme", "auto") == value) {
                        Pro1Ui.purple
                    } else {
                        Pro1Ui.line
                    },
                )
                minimumHeight = ui.dp(102)
                addView(
                    ui.text(
                        "PRO1VPN",
                        11f,
                        if (value == "light") 0xFF242333.toInt() else 0xFFEFEDF7.toInt(),
                        true,
                    ),
                )
                ui.gap(this, 12)
                addView(
                    View(this@ClientSettingsActivity).apply {
                        background = ui.shape(
                            if (value == "green") 0xFFB6D84C.toInt() else 0xFFA88BE9.toInt(),
                            6,
                            null,
                        )
                    },
                    LinearLayout.LayoutParams(-1, ui.dp(16)),
                )
                ui.gap(this, 12)
                addView(
                    ui.text(
                        getString(label),
                        11f,
                        if (value == "light") 0xFF242333.toInt() else 0xFFEFEDF7.toInt(),
                    ),
                )
                // Focusable with a content description, so the swatch can be reached and announced
                // without touch.
                isFocusable = true
                contentDescription = getString(label)
                setOnClickListener {
                    // Saves the theme and then calls recreate(), because the new theme takes
                    // effect only after the activity is rebuilt.
                    ClientPreferences.set("pro1_theme", value)
                    recreate()
                }
            }
            // A width of 0 with weight 1 gives each of the three swatches an equal share of the
            // row.
            swatches.addView(swatch, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = ui.dp(6) })
        }
        card.addView(swatches, p())
        // Same "pro1_theme" key as the swatches, but as a list that also offers "auto"; choosing
        // any entry also recreates the activity.
        choice(
            getString(R.string.pro1_settings_037),
            "pro1_theme",
            "auto",
            listOf(
                "auto" to getString(R.string.pro1_settings_038),
                "light" to getString(R.string.pro1_settings_039),
                "dark" to getString(R.string.pro1_settings_040),
                "green" to getString(R.string.pro1_settings_041),
            ),
        ) { recreate() }
        choice(
            getString(R.string.pro1_settings_042),
            "pro1_connect_style",
            "classic",
            listOf("classic" to getString(R.string.pro1_settings_043), "compact" to getString(R.string.pro1_settings_044), "power" to getString(R.string.pro1_settings_045)),
        )
        group(getString(R.string.pro1_settings_046))
        // The stored values and the display labels come from two parallel arrays, paired by
        // position; if one array is longer, zip drops its extra entries.
        val values = resources.getStringArray(R.array.language_select_value)
        // The fallback is "ru" when no language is stored; recreate() applies the choice
        // immediately.
        choice(getString(R.string.pro1_settings_047), "pref_language", "ru", values.zip(resources.getStringArray(R.array.language_select))) { recreate() }
        note(getString(R.string.pro1_settings_048))
        group(getString(R.string.pro1_settings_049))
        listOf(
            "Default" to getString(R.string.pro1_settings_050),
            "Green" to getString(R.string.pro1_settings_041),
            "Dark" to getString(R.string.pro1_settings_040),
            "Blue" to getString(R.string.pro1_settings_051),
        ).forEach { (value, label) ->
            action(label) {
                // Applies the launcher icon straight away without writing a preference here, then
                // shows a long toast.
                LauncherIcon.apply(this, value)
                Toast.makeText(this, getString(R.string.pro1_settings_052), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun connection() {
        group(getString(R.string.pro1_settings_053))
        toggle(getString(R.string.pro1_settings_054), "pro1_auto_connect")
        toggle(getString(R.string.pro1_settings_055), "pref_is_booted")
        action(getString(R.string.pro1_settings_056), getString(R.string.pro1_settings_057)) {
            // Opens the system VPN settings screen.
            startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
        }
        group(getString(R.string.pro1_settings_058))
        // The stored values are "1", "2" and "0", shown in that order, with "1" as the default.
        choice(
            "LAN",
            "pref_vpn_bypass_lan",
            "1",
            listOf("1" to getString(R.string.pro1_settings_059), "2" to getString(R.string.pro1_settings_060), "0" to getString(R.string.pro1_settings_061)),
        )
        toggle(getString(R.string.pro1_settings_062), "pref_proxy_sharing_enabled", description = getString(R.string.pro1_settings_063))
        action(getString(R.string.pro1_settings_064), getString(R.string.pro1_settings_065)) { open(SettingsActivity::class.java) }
        group(getString(R.string.pro1_settings_066))
        toggle(getString(R.string.pro1_settings_067), "pro1_lock_status", description = getString(R.string.pro1_settings_068))
        toggle(getString(R.string.pro1_settings_069), "pref_speed_enabled", true)
        action(getString(R.string.pro1_settings_070), getString(R.string.pro1_settings_071)) { open(BackupActivity::class.java) }
        note(getString(R.string.pro1_settings_072))
        action(getString(R.string.pro1_settings_073)) { open(PerAppProxyActivity::class.java) }
    }

    private fun tunnel() {
        group(getString(R.string.pro1_settings_074))
        // The fourth positional argument is the description, which toggle() shows as a note under
        // the switch.
        toggle(getString(R.string.pro1_settings_075), "pro1_routing_enabled", true, getString(R.string.pro1_settings_076))
        action(getString(R.string.pro1_settings_077)) { open(RoutingSettingActivity::class.java) }
        action(getString(R.string.pro1_settings_078), getString(R.string.pro1_settings_079)) { open(UserAssetActivity::class.java) }
        // On-demand mode ("off", "any", "wifi" or "mobile"). The choice helper saves the selection
        // before this callback runs and calls render() after it, so a revert here shows on the
        // page at once.
        choice(
            getString(R.string.pro1_settings_080),
            "pro1_on_demand",
            "off",
            listOf("off" to getString(R.string.pro1_settings_081), "any" to getString(R.string.pro1_settings_082), "wifi" to getString(R.string.pro1_settings_083), "mobile" to getString(R.string.pro1_settings_084)),
        ) {
            // Every new selection clears the manual pause flag.
            ClientPreferences.set("pro1_manual_pause", false)
            // VpnService.prepare returns a non-null Intent while the app does not yet hold VPN
            // permission; in that case any mode other than "off" is switched back to "off" and a
            // toast is shown instead of starting the service.
            if (it != "off" && VpnService.prepare(this) != null) {
                ClientPreferences.set("pro1_on_demand", "off")
                Toast.makeText(this, getString(R.string.pro1_settings_085), Toast.LENGTH_LONG).show()
            } else {
                OnDemandService.sync(this)
            }
        }
        note(getString(R.string.pro1_settings_086))
        group(getString(R.string.pro1_settings_087))
        toggle(getString(R.string.pro1_settings_088), "pref_fragment_enabled")
        toggle(getString(R.string.pro1_settings_089), "pref_mux_enabled")
        action(getString(R.string.pro1_design_fragment)) { page("fragment") }
        action(getString(R.string.pro1_design_mux)) { page("mux") }
        toggle(getString(R.string.pro1_settings_091), "pref_ipv6_enabled")
        toggle(getString(R.string.pro1_settings_092), "pref_prefer_ipv6")
        // Each comma-separated entry is trimmed and must pass Utils.isPureIpAddress; the dns()
        // page edits the same "pref_vpn_dns" key with the same rule.
        field(
            "VPN DNS",
            "pref_vpn_dns",
            "1.1.1.1",
            getString(R.string.pro1_settings_093),
            validator = { value -> value.split(',').all { Utils.isPureIpAddress(it.trim()) } },
        )
        action(getString(R.string.pro1_settings_094)) { page("dns") }
        action(getString(R.string.pro1_design_proxy)) { page("proxy") }
    }

    private fun providers() {
        group(getString(R.string.pro1_settings_102))
        // The boolean passed to updateSubscriptions is forwarded as refreshSubscriptions' silent
        // argument.
        action(getString(R.string.pro1_settings_103)) { updateSubscriptions(true) }
        action(getString(R.string.pro1_settings_104)) { updateSubscriptions(false) }
        // Refresh interval with values 60 to 1440, default "360"; a change starts a refresh with
        // silent set to null.
        choice(
            getString(R.string.pro1_settings_105),
            "pro1_sub_interval",
            "360",
            listOf("60" to getString(R.string.pro1_settings_106), "120" to getString(R.string.pro1_settings_107), "360" to getString(R.string.pro1_settings_108), "720" to getString(R.string.pro1_settings_109), "1440" to getString(R.string.pro1_settings_110)),
        ) { updateSubscriptions(null) }
        toggle(getString(R.string.pro1_settings_111), "pro1_sub_notify", true)
        group(getString(R.string.pro1_settings_112))
        toggle(getString(R.string.pro1_settings_113), "pro1_refresh_open", true)
        toggle(getString(R.string.pro1_settings_114), "pro1_ping_open")
        toggle(getString(R.string.pro1_settings_115), "pro1_ping_refresh", description = getString(R.string.pro1_settings_116))
        group(getString(R.string.pro1_settings_117))
        toggle(getString(R.string.pro1_settings_118), "pro1_send_hwid", description = getString(R.string.pro1_settings_119))
        // Accepts 1 to 200 characters, all printable ASCII (codes 32 to 126), so an empty value or
        // one containing a line break is rejected.
        field(
            "User-Agent",
            "pro1_user_agent",
            SubscriptionRequestPolicy.defaultUserAgent("1.0.23"),
            validator = { it.length in 1..200 && it.all { ch -> ch.code in 32..126 } },
        )
        group(getString(R.string.pro1_settings_120))
        choice(
            getString(R.string.pro1_settings_121),
            "pro1_server_sort",
            "original",
            listOf("original" to getString(R.string.pro1_settings_122), "ping" to getString(R.string.pro1_settings_123), "name" to getString(R.string.pro1_settings_124)),
        )
        note(getString(R.string.pro1_settings_125))
    }

    /**
     * Runs refreshSubscriptions on the IO dispatcher, then shows the toast back on the main thread
     * after it returns; because the job is tied to lifecycleScope, it is cancelled if the activity
     * is destroyed first.
     */
    private fun updateSubscriptions(silent: Boolean?) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { refreshSubscriptions(silent) }
            Toast.makeText(
                this@ClientSettingsActivity,
                getString(R.string.pro1_settings_126),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private fun ping() {
        group(getString(R.string.pro1_design_server_health))
        toggle(getString(R.string.pro1_connection_auto_title), "pro1_live_ping", true, getString(R.string.pro1_connection_auto_description))
        // Interval choices are built from seconds: 15 becomes the stored value "15" with a label
        // formatted from pro1_connection_seconds.
        choice(
            getString(R.string.pro1_connection_interval),
            "pro1_live_ping_interval",
            "30",
            listOf(15, 30, 60, 120, 300).map { it.toString() to getString(R.string.pro1_connection_seconds, it) },
        )
        group(getString(R.string.pro1_settings_127))
        choice(
            getString(R.string.pro1_settings_128),
            "pro1_ping_method",
            "real",
            listOf(
                "real" to getString(R.string.pro1_settings_129),
                "tcp" to "TCP",
                "http_get" to getString(R.string.pro1_settings_130),
                "http_head" to getString(R.string.pro1_settings_131),
                "icmp" to "ICMP",
            ),
        ) {
            // After the method changes, any running test is cancelled and the stored delay results
            // for every server in the decoded list are cleared.
            MessageUtil.sendMsg2TestService(this, TestServiceMessage(MessageUtil.MSG_TEST_CANCEL))
            MmkvManager.clearAllTestDelayResults(MmkvManager.decodeAllServerList())
        }
        note(getString(R.string.pro1_settings_132))
        group(getString(R.string.pro1_settings_133))
        // The URL must parse as a URI with the https scheme, a non-empty host and no user info;
        // runCatching turns a parse exception into false, which keeps the dialog open.
        field(
            "URL",
            "pref_delay_test_url",
            SettingsManager.DEFAULT_DELAY_TEST_URL,
            validator = {
                runCatching {
                    val url = URI(it)
                    url.scheme == "https" && !url.host.isNullOrEmpty() && url.userInfo == null
                }.getOrDefault(false)
            },
        )
        // Preset buttons write the URL straight to the preference; render() is called because a
        // direct set does not refresh the displayed value.
        listOf(
            "Google" to "https://www.gstatic.com/generate_204",
            "Cloudflare" to "https://cp.cloudflare.com/generate_204",
            "Apple" to "https://captive.apple.com/hotspot-detect.html",
        ).forEach { (name, url) ->
            action(name) { ClientPreferences.set("pref_delay_test_url", url); render() }
        }
        // Default 5 seconds, accepted range 1 to 30.
        number(getString(R.string.pro1_settings_134), "pro1_ping_timeout", 5, 1, 30, getString(R.string.pro1_connection_ping_timeout))
        choice(getString(R.string.pro1_settings_136), "pref_real_ping_concurrency", "8", listOf("2" to "2", "4" to "4", "8" to "8", "16" to "16"))
        group(getString(R.string.pro1_settings_137))
        choice(
            getString(R.string.pro1_settings_138),
            "pro1_ping_display",
            "time",
            listOf("time" to getString(R.string.pro1_settings_139), "bars" to getString(R.string.pro1_settings_140), "both" to getString(R.string.pro1_settings_141)),
        )
    }

    private fun proxy() {
        group(getString(R.string.pro1_settings_095))
        // The third positional argument is the default, so this switch starts on when nothing is
        // stored.
        toggle(getString(R.string.pro1_settings_096), "pref_enable_local_proxy", true)
        // The port must be a whole number between 1024 and 65534; it is saved as text, like every
        // field value.
        number(getString(R.string.pro1_settings_097), "pref_socks_port", SettingsManager.DEFAULT_SOCKS_PORT, 1024, 65534)
        field(getString(R.string.pro1_settings_098), "pref_socks_username", "", getString(R.string.pro1_settings_099), validator = { it.length <= 128 && !it.contains('\n') })
        // With secret set, the row shows a mask instead of the stored value and the input uses a
        // password type.
        field(getString(R.string.pro1_settings_100), "pref_socks_password", "", secret = true, validator = { it.length <= 256 && !it.contains('\n') })
        note(getString(R.string.pro1_settings_101))
    }

    private fun dns() {
        group(getString(R.string.pro1_design_dns))
        note(getString(R.string.pro1_design_reconnect))
        // Same key and same IP-list rule as the VPN DNS field on the tunnel page, so an edit on
        // either page is read by both.
        field(getString(R.string.title_pref_vpn_dns), "pref_vpn_dns", "1.1.1.1", validator = { value -> value.split(',').all { Utils.isPureIpAddress(it.trim()) } })
        // Remote and domestic DNS accept any single-line text that is not blank after trimming.
        field(getString(R.string.title_pref_remote_dns), "pref_remote_dns", "1.1.1.1", validator = { it.isNotBlank() && !it.contains('\n') })
        field(getString(R.string.title_pref_domestic_dns), "pref_domestic_dns", "223.5.5.5", validator = { it.isNotBlank() && !it.contains('\n') })
        toggle(getString(R.string.title_pref_local_dns_enabled), "pref_local_dns_enabled")
        toggle(getString(R.string.title_pref_fake_dns_enabled), "pref_fake_dns_enabled")
        // No validator is passed, so any text is saved after trimming.
        field(getString(R.string.title_pref_dns_hosts), "pref_dns_hosts", "", getString(R.string.summary_pref_dns_hosts))
    }

    private fun fragment() {
        group(getString(R.string.pro1_design_fragment))
        toggle(getString(R.string.title_pref_fragment_enabled), "pref_fragment_enabled")
        note(getString(R.string.pro1_design_reconnect))
        // Length and interval both use validRange, so "50-100" and a single "70" pass, but
        // "100-50" does not.
        field(getString(R.string.title_pref_fragment_length), "pref_fragment_length", "50-100", validator = ::validRange)
        field(getString(R.string.title_pref_fragment_interval), "pref_fragment_interval", "10-20", validator = ::validRange)
        number(getString(R.string.title_pref_fragment_maxsplit), "pref_fragment_maxsplit", 10, 1, 1000)
        // Each entry of the array is used as both the stored value and its label.
        choice(
            getString(R.string.title_pref_fragment_packets),
            "pref_fragment_packets",
            "tlshello",
            resources.getStringArray(R.array.fragment_packets).map { it to it },
        )
    }

    private fun mux() {
        group(getString(R.string.pro1_design_mux))
        toggle(getString(R.string.title_pref_mux_enabled), "pref_mux_enabled")
        note(getString(R.string.pro1_design_reconnect))
        // Both concurrency fields accept -1 to 1024, with 8 as the default.
        number(getString(R.string.title_pref_mux_concurency), "pref_mux_concurrency", 8, -1, 1024)
        number(getString(R.string.title_pref_mux_xudp_concurency), "pref_mux_xudp_concurrency", 8, -1, 1024)
        choice(
            getString(R.string.title_pref_mux_xudp_quic),
            "pref_mux_xudp_quic",
            "reject",
            resources.getStringArray(R.array.mux_xudp_quic_value).zip(resources.getStringArray(R.array.mux_xudp_quic_entries)),
        )
    }

    private fun performance() {
        group(getString(R.string.pro1_settings_142))
        // The number() helper takes the default, the minimum and the maximum in that order, so
        // this field is 0 by default with a range of 0 to 1024.
        number(getString(R.string.pro1_settings_143), "pro1_core_memory_mb", 0, 0, 1024, getString(R.string.pro1_settings_144))
        choice(getString(R.string.pro1_settings_145), "pro1_core_gc", "100", listOf("50" to getString(R.string.pro1_settings_146), "100" to getString(R.string.pro1_settings_147), "200" to getString(R.string.pro1_settings_148)))
        group(getString(R.string.pro1_settings_149))
        // Needs exactly two comma-separated integers, each in 5..3600; "300,60" passes, while
        // "300" or "300,2" fails.
        field(getString(R.string.pro1_settings_150), "pref_hev_tunnel_rw_timeout_v2", "300,60", getString(R.string.pro1_settings_151), validator = { value ->
            val parts = value.split(',').map { it.trim().toIntOrNull() }
            parts.size == 2 && parts.all { it != null && it in 5..3600 }
        })
        number(getString(R.string.pro1_settings_152), "pro1_max_sessions", 0, 0, 4096, getString(R.string.pro1_settings_153))
        group(getString(R.string.pro1_settings_117))
        toggle(getString(R.string.pro1_settings_154), "pref_sniffing_enabled", true)
        toggle(getString(R.string.pro1_settings_155), "pref_route_only_enabled")
        // Runs on every render and copies the boolean "pref_use_hev_tunnel_v2" (default true) into
        // the string key, so the choice row below always shows the current tunnel; picking a value
        // writes the boolean back.
        ClientPreferences.set("pro1_tun_choice", if (ClientPreferences.bool("pref_use_hev_tunnel_v2", true)) "hev" else "xray")
        choice(getString(R.string.pro1_settings_156), "pro1_tun_choice", "hev", listOf("hev" to "HEV", "xray" to "Xray TUN")) {
            ClientPreferences.set("pref_use_hev_tunnel_v2", it == "hev")
        }
        // MTU default 1500, accepted range 1280 to 9000.
        number(getString(R.string.pro1_settings_157), "pref_vpn_mtu", 1500, 1280, 9000)
        group(getString(R.string.pro1_settings_158))
        action(getString(R.string.pro1_settings_159), getString(R.string.pro1_settings_160)) { open(RoutingSettingActivity::class.java) }
        action(getString(R.string.pro1_settings_161)) { page("network") }
        note(getString(R.string.pro1_settings_162))
    }

    private fun networkInfo() {
        group(getString(R.string.pro1_settings_170))
        // The device manufacturer, model, Android release and API level are shown as plain text.
        note("${Build.MANUFACTURER} ${Build.MODEL}\nAndroid ${Build.VERSION.RELEASE} · API ${Build.VERSION.SDK_INT}")
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        group(getString(R.string.pro1_settings_171))
        // One block per network, separated by a blank line: the transport label and interface
        // name, then each route on its own line.
        val networks = manager.allNetworks.joinToString("\n\n") { network ->
            val capabilities = manager.getNetworkCapabilities(network)
            val link = manager.getLinkProperties(network)
            // VPN is checked first, so a network that reports both VPN and Wi-Fi transports is
            // labelled VPN; null capabilities get the final fallback label.
            val type = when {
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "VPN"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "Wi-Fi"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> getString(R.string.pro1_settings_172)
                else -> getString(R.string.pro1_settings_173)
            }
            "$type · ${link?.interfaceName.orEmpty()}\n" +
                (link?.routes ?: emptyList()).joinToString("\n") { it.toString() }
        }
        // If there are no networks the joined text is empty, and a placeholder string is shown
        // instead.
        note(networks.ifEmpty { getString(R.string.pro1_settings_174) })
        note(getString(R.string.pro1_settings_175))
    }

    private fun about() {
        group("PRO1VPN")
        // The version text is built from a fixed app version, the native core's library version,
        // Android release and API level, device manufacturer and model, and the supported ABIs.
        note(AppText.text(R.string.pro1_text_bfc04d8bc3, "1.0.23", CoreNativeManager.getLibVersion(), Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL, Build.SUPPORTED_ABIS.joinToString()))
        action(getString(R.string.pro1_settings_163)) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://account.example"))) }
        action(getString(R.string.pro1_settings_164)) { open(AboutActivity::class.java) }
        group(getString(R.string.pro1_settings_165))
        note(getString(R.string.pro1_settings_166))
        group(getString(R.string.pro1_settings_167))
        note(getString(R.string.pro1_settings_168))
        action(getString(R.string.pro1_settings_169)) { open(DiagnosticsActivity::class.java) }
    }

    /**
     * Adds a title with gaps above and below, then starts a new card and makes it current; every
     * row added afterwards goes into this card until the next group() call.
     */
    private fun group(title: String) {
        ui.gap(content, 16)
        content.addView(ui.text(title, 14f, Pro1Ui.ink, true))
        ui.gap(content, 8)
        card = ui.column(6).apply { background = ui.shape() }
        content.addView(card, p())
    }

    /**
     * Adds a tappable row with an optional description to the current card.
     */
    private fun action(title: String, description: String = "", onClick: () -> Unit) {
        card.addView(
            ui.settingRow(title, description) { onClick() },
            p(),
        )
    }

    /**
     * Muted 12sp text added to the current card, used for explanations and read-only information.
     */
    private fun note(value: String) {
        card.addView(
            ui.text(value, 12f, Pro1Ui.muted).apply {
                setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(12))
            },
        )
    }

    /**
     * A switch bound to a boolean preference: the initial state comes from
     * ClientPreferences.bool(key, default); each change is saved at once and then passed to
     * onChanged, without calling render().
     */
    private fun toggle(
        title: String,
        key: String,
        default: Boolean = false,
        description: String = "",
        onChanged: (Boolean) -> Unit = {},
    ) {
        card.addView(
            SwitchCompat(this).apply {
                text = title
                textSize = 15f
                minHeight = ui.dp(62)
                setTextColor(Pro1Ui.ink)
                setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10))
                switchPadding = ui.dp(16)
                // The thumb is purple when checked and muted otherwise; the track colour is the
                // same in both states.
                thumbTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(Pro1Ui.purple, Pro1Ui.muted),
                )
                trackTintList = ColorStateList.valueOf(Pro1Ui.lavender)
                isChecked = ClientPreferences.bool(key, default)
                setOnCheckedChangeListener { _, checked ->
                    ClientPreferences.set(key, checked)
                    onChanged(checked)
                }
            },
            p(),
        )
        if (description.isNotEmpty()) note(description)
    }

    /**
     * A row showing the stored value's label; tapping it opens a single-choice dialog over the
     * given (stored value, label) pairs.
     */
    private fun choice(
        title: String,
        key: String,
        default: String,
        values: List<Pair<String, String>>,
        onChanged: (String) -> Unit = {},
    ) {
        val current = ClientPreferences.string(key, default)
        // indexOfFirst returns -1 when the stored value is not in the list, so the dialog starts
        // with nothing selected and the row shows the raw stored value as its label; for example,
        // a stored "3" with options "1", "2" and "0" shows "3".
        val index = values.indexOfFirst { it.first == current }
        val label = values.getOrNull(index)?.second ?: current
        card.addView(
            ui.settingRow(title, value = label) {
                AlertDialog.Builder(this)
                    .setTitle(title)
                    .setSingleChoiceItems(values.map { it.second }.toTypedArray(), index) { dialog, selected ->
                        ClientPreferences.set(key, values[selected].first)
                        onChanged(values[selected].first)
                        dialog.dismiss()
                        render()
                    }
                    .setNegativeButton(getString(R.string.pro1_settings_001), null)
                    .show()
            },
            p(),
        )
    }

    /**
     * A row showing a text preference; tapping it opens an input dialog that saves the trimmed
     * text only when validator accepts it, then calls onSaved and render().
     */
    private fun field(
        title: String,
        key: String,
        default: String,
        description: String = "",
        secret: Boolean = false,
        validator: (String) -> Boolean = { true },
        onSaved: (String) -> Unit = {},
    ) {
        val value = ClientPreferences.string(key, default)
        // A secret value shows a fixed mask instead of its text; an empty secret falls through to
        // the empty-value placeholder.
        val display = if (secret && value.isNotEmpty()) {
            "••••"
        } else {
            // Non-secret values longer than 45 characters are cut to 45 for display only; the
            // stored value is unchanged.
            value.take(45).ifEmpty { AppText.text(R.string.pro1_text_5695330ffb) }
        }
        card.addView(
            ui.settingRow(title, description, display) {
                val input = ui.input(title).apply {
                    setText(value)
                    inputType = if (secret) {
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    } else {
                        // Non-secret input allows several lines, so validators that reject '\n'
                        // catch multi-line text.
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    }
                }
                val dialog = AlertDialog.Builder(this)
                    .setTitle(title)
                    .setView(input)
                    .setPositiveButton(getString(R.string.pro1_settings_002), null)
                    .setNegativeButton(getString(R.string.pro1_settings_003), null)
                    .create()
                // The positive button is rebound so the dialog stays open on invalid input.
                dialog.setOnShowListener {
                    // Set in the show listener because the button exists only once the dialog is
                    // shown; this listener replaces the builder's default one, which would dismiss
                    // the dialog.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        // Leading and trailing whitespace is removed before validation and saving,
                        // so " 8080 " is saved as "8080".
                        val next = input.text.toString().trim()
                        if (!validator(next)) {
                            input.error = getString(R.string.pro1_settings_004)
                        } else {
                            ClientPreferences.set(key, next)
                            onSaved(next)
                            dialog.dismiss()
                            render()
                        }
                    }
                }
                dialog.show()
            },
            p(),
        )
    }

    /**
     * A text field limited to whole numbers from minimum to maximum inclusive; the value is stored
     * as a string.
     */
    private fun number(
        title: String,
        key: String,
        default: Int,
        minimum: Int,
        maximum: Int,
        description: String = "",
    ) {
        // When no description is given, a hint built from the minimum and maximum is shown
        // instead.
        field(
            title,
            key,
            default.toString(),
            description.ifEmpty { AppText.text(R.string.pro1_text_92e4c16f54, minimum, maximum) },
            validator = { value -> value.toIntOrNull()?.let { it in minimum..maximum } == true },
        )
    }

    /**
     * Opens another instance of this activity for the given section instead of redrawing this one.
     */
    private fun page(value: String) =
        startActivity(Intent(this, ClientSettingsActivity::class.java).putExtra("section", value))

    private fun open(value: Class<*>) = startActivity(Intent(this, value))

    /**
     * Full width and wrapped height; every row in a card uses these parameters.
     */
    private fun p() = LinearLayout.LayoutParams(-1, -2)

    // Accepts "n" or "min-max" with values in 0..65535 and min not above max.
    private fun validRange(value: String): Boolean {
        // "1-2-3" splits into three parts and fails the size check; "-5" splits into "" and "5",
        // and the empty part parses to null, so it fails too.
        val parts = value.split('-').map { it.toIntOrNull() }
        // A single value such as "20" passes on its own; the null check runs before the
        // comparison, so the !! operators never see null.
        return parts.size in 1..2 &&
            parts.all { it != null && it in 0..65535 } &&
            (parts.size == 1 || parts[0]!! <= parts[1]!!)
    }

    /**
     * The map is rebuilt on each access, so its strings follow the current locale; "hub" and
     * unknown sections have no entry, and render() then uses the default title.
     */
    private val titles: Map<String, String>
        get() = mapOf(
            "appearance" to getString(R.string.pro1_settings_005),
            "connection" to getString(R.string.pro1_settings_009),
            "tunnel" to getString(R.string.pro1_settings_011),
            "providers" to getString(R.string.pro1_settings_176),
            "ping" to getString(R.string.pro1_settings_128),
            "performance" to getString(R.string.pro1_settings_177),
            "about" to getString(R.string.pro1_settings_178),
            "dns" to getString(R.string.pro1_design_dns),
            "proxy" to getString(R.string.pro1_design_proxy),
            "fragment" to getString(R.string.pro1_design_fragment),
            "mux" to getString(R.string.pro1_design_mux),
            "network" to getString(R.string.pro1_settings_179),
        )

}
