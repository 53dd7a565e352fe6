/*
 * Runs the phone's main screen: a navigation bar and one scrolling content column. The bar sits at
 * the side when the screen is at least 600 dp wide and at the bottom otherwise. show() clears the
 * column and refills it for the connection, servers or subscription page. MainViewModel LiveData
 * drives redraws through refresh, renderMetrics and renderServers, which write only to the view
 * fields the current page set. Starting or stopping keeps pending true until an isRunning report
 * or a 15 s timeout, and subscription edits keep busy true through edit.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.SubscriptionOperations
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.lifecycle.AppOpenTracker
import com.belvetec.ang.lte.LteAccess
import com.belvetec.ang.lte.LteAuthorization
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.subscription.ServiceSubscription
import com.belvetec.ang.telemetry.ConnectionSnapshot
import com.belvetec.ang.update.AppUpdateWorker
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.ServerOrder
import com.belvetec.ang.util.SubscriptionUsage
import com.belvetec.ang.viewmodel.MainViewModel
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The phone start: connection, servers and subscription pages; settings open their own screen. */
class HomeActivity : BaseActivity() {
    /**
     * Obtained through viewModels, so the same model outlives a recreation of this activity.
     */
    val model: MainViewModel by viewModels()
    /** A start or stop is on its way; any isRunning report ends it. */
    var pending = false
    private val ui by lazy { Pro1Ui(this) }
    private val lteRecovery by lazy { LteRecoveryUi(this, model, HomeActivityLteRecoveryFunction(this)) }
    /** Stopping needs nothing in flight; starting also no subscription edit and no open-time refresh. */
    private val canToggle
        get() = !pending && model.serverSwitching.value != true &&
            (model.isRunning.value == true || !busy && model.openRefreshRunning.value != true)
    /**
     * 0 is the connection page, 1 servers and 2 subscription. It is saved across recreation under
     * "page".
     */
    private var page = 0
    /**
     * True only while an edit runs; select, idle and canToggle read it.
     */
    private var busy = false
    /**
     * Incremented by each timeout, so only the newest timer may act.
     */
    private var attempt = 0
    private var firstOpen = false
    /**
     * Compared on resume; a different token means a settings change asked for a recreation.
     */
    private var token = ""
    /**
     * query and availableOnly live only in memory, so a recreation forgets the search and the
     * filter.
     */
    private var query = ""
    private var availableOnly = false
    private lateinit var content: LinearLayout
    private val nav = arrayListOf<Pro1NavItem>()
    // Views of the page on screen; show() clears them so observers never write to a torn-down page.
    private var state: TextView? = null
    private var power: View? = null
    private var selected: TextView? = null
    private var note: TextView? = null
    private var memory: TextView? = null
    private var metrics: ConnectionMetricsView? = null
    private var list: LinearLayout? = null
    private var testAll: Button? = null
    private val ticker = Handler(Looper.getMainLooper())
    /**
     * Counts runs of tick; its value decides which runs read memory.
     */
    private var ticks = 0
    /** Every second while resumed; process memory is read every fifth, as reading it costs more. */
    private val tick = object : Runnable {
        override fun run() {
            metrics?.tick()
            // The first run and every fifth one after it read memory: ticks 0, 5 and 10 pass the
            // test.
            if (ticks++ % 5 == 0) renderMemory()
            // Reposts itself. onPause removes it, so it runs only while the screen is resumed.
            ticker.postDelayed(this, 1000L)
        }
    }

    private fun t(id: Int, vararg args: Any) = AppText.text(id, *args)

    fun message(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        token = ClientPreferences.restartToken()
        // Auto-connect belongs to a launch, not to a return from the background or a recreation.
        firstOpen = savedInstanceState == null
        // 600 dp or wider picks the side-bar layout.
        val wide = resources.configuration.screenWidthDp >= 600
        content = ui.column(20)
        val bar = (if (wide) ui.column(8) else ui.row()).apply { background = ui.shape(Pro1Ui.surface, 0, null) }
        listOf(
            R.string.pro1_text_79e350f743 to R.drawable.ic_pro1_notification,
            R.string.pro1_text_bd5e9cf0e8 to R.drawable.ic_routing_24dp,
            R.string.pro1_text_109f623f52 to R.drawable.ic_subscriptions_24dp,
            R.string.pro1_text_7f17c7c62a to R.drawable.ic_settings_24dp,
        ).forEachIndexed { index, (title, icon) ->
            val item = Pro1NavItem(this, t(title), icon, wide) {
                // The fourth item opens a separate screen, so page and show only ever see 0 to 2.
                if (index == 3) startActivity(Intent(this, ClientSettingsActivity::class.java)) else show(index)
            }
            nav += item
            // On a narrow screen, each item takes an equal share of the bar's width.
            bar.addView(item, if (wide) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, 1f))
        }
        val scroll = ScrollView(this).apply { isFillViewport = true; addView(ui.bounded(content, 640)) }
        val root = ui.column().apply { background = ui.backdrop(); if (wide) orientation = LinearLayout.HORIZONTAL }
        // Added in this order, the bar sits left of the content when wide and below it otherwise.
        if (wide) root.addView(bar, LinearLayout.LayoutParams(ui.dp(220), -1))
        root.addView(scroll, if (wide) LinearLayout.LayoutParams(0, -1, 1f) else LinearLayout.LayoutParams(-1, 0, 1f))
        if (!wide) root.addView(bar, LinearLayout.LayoutParams(-1, -2))
        setContentView(root)
        // Without a subscription the app opens where one is added; onResume draws the page.
        page = savedInstanceState?.getInt("page") ?: if (SubscriptionOperations.current() == null) 2 else 0
        model.isRunning.observe(this) { pending = false; refresh() }
        model.serverSwitching.observe(this) { refresh() }
        model.openRefreshRunning.observe(this) { refresh() }
        model.connectionSnapshot.observe(this) { renderMetrics() }
        model.lteStatus.observe(this) { lteRecovery.render(it); refresh() }
        // Probe progress redraws only the server list, which does nothing when another page is
        // shown.
        model.probeState.observe(this) { renderServers() }
        // The servers page keeps its search field: only its list is redrawn.
        model.updateListAction.observe(this) { if (page == 2) show(2) else { renderServers(); refresh() } }
        model.startListenBroadcast()
        model.initAssets(assets)
        SubscriptionUpdater.sync()
        AppUpdateWorker.schedule(this)
        model.checkAppUpdateOnOpen()
        // A shared link in the launching intent is offered once; later ones arrive through
        // onNewIntent.
        if (savedInstanceState == null) offerImport(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        offerImport(intent)
    }

    /** A subscription link shared to the app ("Импорт в PRO1VPN") is added after a confirmation. */
    private fun offerImport(intent: Intent?) {
        // Only ACTION_SEND with a text extra counts, and the text is trimmed.
        val text = intent?.takeIf { it.action == Intent.ACTION_SEND }?.getStringExtra(Intent.EXTRA_TEXT)?.trim()
        // canEdit shows its own message when it refuses.
        if (text.isNullOrEmpty() || !canEdit()) return
        AlertDialog.Builder(this)
            .setTitle(t(R.string.pro1_text_82ff6692fa))
            .setMessage(t(R.string.pro1_text_1038753da2))
            .setNegativeButton(t(R.string.pro1_text_0ec753be8d), null)
            .setPositiveButton(t(R.string.pro1_text_559a87f7cc)) { _, _ ->
                edit(R.string.pro1_text_39eaaa082b) {
                    // The import runs on the IO dispatcher, and its text comes back for the toast
                    // on the main thread.
                    message(withContext(Dispatchers.IO) {
                        runImportWorkResult {
                            // Only the import count decides the message; the rest of the result is
                            // ignored.
                            val (count, _) = AngConfigManager.importBatchConfig(text, "", false)
                            if (count > 0) t(R.string.pro1_text_5706955900, count) else t(R.string.pro1_text_a35f84acd5)
                        }
                    })
                }
            }
            .show()
    }

    /** A server's link to the clipboard or as a QR code, its whole core config, or every link. */
    private fun share(guid: String, name: String) {
        fun copied(ok: Boolean) = message(getString(if (ok) R.string.pro1_share_copied else R.string.pro1_share_failed))
        AlertDialog.Builder(this)
            .setTitle(name)
            .setItems(arrayOf(R.string.pro1_share_link, R.string.pro1_share_qr, R.string.pro1_share_full, R.string.pro1_share_all).map(::getString).toTypedArray()) { _, which ->
                when (which) {
                    // The single-server clipboard helpers report success as 0 here. The all-links
                    // helper in the last branch returns a count, so a count above zero means
                    // something was copied.
                    0 -> copied(AngConfigManager.share2Clipboard(this, guid) == 0)
                    // A null code image is reported as a failure.
                    1 -> AngConfigManager.share2QRCode(guid)?.let { qr ->
                        AlertDialog.Builder(this).setTitle(name).setView(ImageView(this).apply { setImageBitmap(qr) }).show()
                    } ?: copied(false)
                    2 -> copied(AngConfigManager.shareFullContent2Clipboard(this, guid) == 0)
                    else -> copied(AngConfigManager.shareNonCustomConfigsToClipboard(this, servers().map { it.first }) > 0)
                }
            }
            .show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("page", page)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Style, memory line, ping display, theme or language changed in settings.
        if (token != ClientPreferences.restartToken()) return recreate()
        show(page)
        // Startup actions run only when claim returns true. auto is true only on the first resume
        // after a fresh creation, and firstOpen is then cleared so a later claim in this activity
        // never auto-connects.
        if (AppOpenTracker.claim()) {
            val auto = firstOpen
            firstOpen = false
            lifecycleScope.launch { homeActivityStartupActions(ClientPreferences, this@HomeActivity, auto) }
        }
        MessageUtil.sendMsg2Service(this, MessageUtil.MSG_REGISTER_CLIENT, "")
        // Removing the callback first keeps a single tick chain running.
        ticker.removeCallbacks(tick)
        ticker.post(tick)
    }

    override fun onPause() {
        ticker.removeCallbacks(tick)
        super.onPause()
    }

    private fun show(index: Int) {
        page = index
        state = null; power = null; selected = null; note = null; memory = null; metrics = null; list = null; testAll = null
        content.removeAllViews()
        nav.forEachIndexed { i, item -> item.setActive(i == index) }
        // These lists are indexed by page, so index must stay within 0 to 2.
        content.addView(ui.text(t(listOf(R.string.pro1_text_79e350f743, R.string.pro1_text_bd5e9cf0e8, R.string.pro1_account_title)[index]), 26f, bold = true))
        content.addView(ui.text(t(listOf(R.string.pro1_text_4610a30ab7, R.string.pro1_text_24b3c2e1e9, R.string.pro1_text_766c1176db)[index]), 14f, Pro1Ui.muted))
        ui.gap(content, 16)
        when (index) {
            0 -> connectionPage()
            1 -> serversPage()
            else -> subscriptionPage()
        }
        // The page's views now exist, so refresh can fill their texts and states.
        refresh()
    }

    private fun connectionPage() {
        // "compact" shrinks the hero and "power" swaps the plain button for a round one; any other
        // value draws the classic card.
        val style = ClientPreferences.string(ClientPreferences.STYLE, "classic")
        val hero = ui.column(if (style == "compact") 14 else 24).apply { background = ui.hero() }
        state = ui.text("", if (style == "compact") 17f else 22f, bold = true).also(hero::addView)
        ui.gap(hero, 12)
        // refresh tells these two controls apart by their type.
        power = if (style == "power") {
            Pro1PowerButton(this).apply { setOnClickListener { toggleVpn() } }.also {
                hero.addView(it, LinearLayout.LayoutParams(ui.dp(176), ui.dp(176)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            }
        } else ui.button("", true) { toggleVpn() }.also { hero.addView(it, LinearLayout.LayoutParams(-1, -2)) }
        ui.gap(hero, 12)
        hero.addView(ui.text(t(R.string.pro1_text_14fec9b5a4), 13f, Pro1Ui.muted))
        // Tapping the server name opens the servers page.
        selected = ui.text("", 16f, bold = true).apply { setOnClickListener { show(1) } }.also(hero::addView)
        content.addView(hero, LinearLayout.LayoutParams(-1, -2))
        ui.gap(content, 8)
        note = ui.text("", 13f, Pro1Ui.muted).also(content::addView)
        // Without the preference, memory stays null and renderMemory does nothing.
        if (ClientPreferences.bool(ClientPreferences.MEMORY)) memory = ui.text("", 13f, Pro1Ui.muted).also(content::addView)
        renderMemory()
        ui.gap(content, 14)
        // false selects the phone sizes for the card. Its check button asks the service for a
        // check right away.
        metrics = ConnectionMetricsView(this, false) {
            MessageUtil.sendMsg2Service(this, MessageUtil.MSG_CHECK_NOW, "")
        }.also { content.addView(it, LinearLayout.LayoutParams(-1, -2)) }
    }

    private fun refresh() {
        val running = model.isRunning.value == true
        // pending counts as switching, so a start or stop in flight reads the same as a server
        // switch.
        val switching = pending || model.serverSwitching.value == true
        // Switching while running, switching while stopped, running and stopped each get their own
        // state text.
        state?.text = t(when {
            switching && running -> R.string.pro1_text_4d27df0670
            switching -> R.string.pro1_text_279db93ad9
            running -> R.string.pro1_text_cd662b212a
            else -> R.string.pro1_text_657ac8bc9a
        })
        // Disabled whenever canToggle refuses, and toggleVpn checks canToggle again on click.
        power?.isEnabled = canToggle
        when (val control = power) {
            is Pro1PowerButton -> { control.connected = running; control.pending = switching; control.invalidate() }
            is Button -> control.text = t(when {
                switching -> R.string.pro1_text_279db93ad9
                running -> R.string.pro1_text_8c6206e35a
                else -> R.string.pro1_text_7eed7135eb
            })
        }
        // Shows the selected server's remarks, or a fallback that depends on whether a
        // subscription exists.
        selected?.text = MmkvManager.getSelectServer()?.let(MmkvManager::decodeServerConfig)?.remarks
            ?: t(if (SubscriptionOperations.current() == null) R.string.pro1_text_b2d3eb2939 else R.string.pro1_text_b0f35b9c9d)
        note?.text = LteRecoveryUi.text(this, model.lteStatus.value ?: LteAccess.Status())
        renderMetrics()
    }

    private fun renderMetrics() = metrics?.apply {
        setSnapshot(model.connectionSnapshot.value ?: ConnectionSnapshot())
        setRunning(model.isRunning.value == true)
    }

    // The app runs in one process, so its own PSS is the whole app's memory.
    private fun renderMemory() {
        // Debug.getPss reports kilobytes, so 153600 shows as 150 in the text.
        memory?.text = t(R.string.pro1_text_12ab3db702, Debug.getPss() / 1024)
    }

    fun toggleVpn() {
        if (!canToggle) return
        // Any manual toggle first cancels an LTE recovery that is in progress.
        model.cancelLteRecovery()
        if (model.isRunning.value == true) {
            // A manual stop: on-demand leaves it alone until the next manual start.
            ClientPreferences.set("pro1_manual_pause", true)
            pending = true
            // pending stays true until the service reports isRunning or the timeout ends it.
            CoreServiceManager.stopVService(this)
            refresh()
            timeout()
            return
        }
        // Without a selected server, the subscription page opens, which is where servers come
        // from.
        if (MmkvManager.getSelectServer().isNullOrEmpty()) {
            message(t(R.string.pro1_text_d54e22b1ba))
            return show(2)
        }
        // A blocked profile stops here with LteAccess.expired instead of a start.
        if (LteAuthorization.blockedProfile(MmkvManager.getSelectServer())) return LteAccess.expired()
        start()
    }

    /** Same server while running: a restart; another: a guarded switch; stopped: select and start. */
    fun connectRecoveredServer(guid: String) {
        if (model.isRunning.value == true) {
            if (MmkvManager.getSelectServer() == guid) return MessageUtil.sendMsg2Service(this, MessageUtil.MSG_STATE_RESTART, "")
            return model.selectServer(guid, false)
        }
        MmkvManager.setSelectServer(guid)
        start()
    }

    /** Consent is asked only in VPN mode; proxy-only mode needs none. */
    private fun start() {
        // VpnService.prepare returns an intent only when consent is still needed. Null means
        // consent was already granted, and the start goes straight on.
        if (SettingsManager.isVpnMode()) VpnService.prepare(this)?.let {
            // pending is set while the consent screen is up, so the toggle stays disabled. No
            // timeout runs until startVpn.
            pending = true
            model.setRecoveryPermissionPending(true)
            refresh()
            return permission.launch(it)
        }
        startVpn()
    }

    private fun startVpn() {
        // Checked again: this also runs after the consent screen.
        if (LteAuthorization.blockedProfile(MmkvManager.getSelectServer())) {
            pending = false
            LteAccess.expired()
            return refresh()
        }
        ClientPreferences.set("pro1_manual_pause", false)
        // startVService reports whether a start was sent. false leaves pending false and shows a
        // failure text.
        pending = CoreServiceManager.startVService(this)
        if (pending) timeout() else message(t(R.string.pro1_text_60f7e2eb27))
        refresh()
    }

    /** A start or stop the service never answered ends after 15 s; a newer attempt outdates it. */
    private fun timeout() {
        // With two toggles within 15 s, the first timer holds 1 and the second holds 2, so only
        // the second can still match attempt.
        val current = ++attempt
        lifecycleScope.launch {
            delay(15_000)
            // An isRunning report will already have cleared pending, so an answered attempt ends
            // silently.
            if (pending && current == attempt) {
                pending = false
                refresh()
                // Registers with the service again before telling the user the attempt timed out.
                MessageUtil.sendMsg2Service(this@HomeActivity, MessageUtil.MSG_REGISTER_CLIENT, "")
                message(t(R.string.pro1_text_d1e7f0a7cd))
            }
        }
    }

    // A property, so it is registered before the activity is STARTED.
    private val permission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        model.setRecoveryPermissionPending(false)
        // With consent given, startVpn checks the profile again before starting.
        if (result.resultCode == RESULT_OK) return@registerForActivityResult startVpn()
        // Refused or cancelled: any recovery is cancelled and the screen returns to idle.
        model.cancelLteRecovery()
        pending = false
        refresh()
        message(t(R.string.pro1_text_4c9d7902f8))
    }

    /**
     * Pairs each stored guid with its decoded config and drops guids that no longer decode. The
     * pairs are sorted by ServerRankComparator.
     */
    private fun servers() = MmkvManager.decodeAllServerList()
        .mapNotNull { guid -> MmkvManager.decodeServerConfig(guid)?.let { guid to it } }
        .sortedWith(ServerRankComparator)

    /**
     * Servers without stored test info count as 0. This member takes only a String, so
     * delay(15_000) in timeout still calls the coroutine delay.
     */
    private fun delay(guid: String) = MmkvManager.decodeServerAffiliationInfo(guid)?.testDelayMillis ?: 0L

    fun startProbe(manual: Boolean) {
        // Only one probe runs at a time.
        if (model.probeState.value?.running == true) return
        val ids = servers().map { it.first }
        // An empty list is reported only when the user asked for the test.
        if (ids.isNotEmpty()) model.testServers(ids) else if (manual) message(t(R.string.pro1_text_2beeec4d2b))
    }

    private fun serversPage() {
        content.addView(ui.input(t(R.string.pro1_text_1607e657be)).apply {
            setSingleLine()
            // The query is restored before the listener is added, so restoring it does not trigger
            // a redraw.
            setText(query)
            // Typing redraws only the list, so the field keeps its focus and text.
            doAfterTextChanged { query = it.toString(); renderServers() }
        }, LinearLayout.LayoutParams(-1, -2))
        val sorts = listOf(
            "original" to R.string.pro1_text_445b15f48e, "ping" to R.string.pro1_text_6ce34922c0, "name" to R.string.pro1_text_48b527cb15,
        )
        // "original", "ping" and "name" are the keys stored under pro1_server_sort.
        val sort = ClientPreferences.string("pro1_server_sort", "original")
        content.addView(ui.row().apply {
            addView(ui.button((if (availableOnly) "✓ " else "") + t(R.string.pro1_text_82743ce113)) {
                // show rebuilds the page so the button label picks up the new check mark.
                availableOnly = !availableOnly
                show(1)
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = ui.dp(8) })
            // An unknown stored key shows the generic sort title.
            addView(ui.button(t(sorts.firstOrNull { it.first == sort }?.second ?: R.string.pro1_text_ed030118aa)) {
                // indexOfFirst gives -1 for an unknown key, which leaves no item checked; picking
                // an item stores its key and rebuilds the page.
                AlertDialog.Builder(this@HomeActivity)
                    .setTitle(t(R.string.pro1_text_ed030118aa))
                    .setSingleChoiceItems(sorts.map { t(it.second) }.toTypedArray(), sorts.indexOfFirst { it.first == sort }) { dialog, which ->
                        ClientPreferences.set("pro1_server_sort", sorts[which].first)
                        dialog.dismiss()
                        show(1)
                    }
                    .show()
            }, LinearLayout.LayoutParams(0, -2, 1f))
        })
        ui.gap(content, 8)
        testAll = ui.button("", true) {
            // The same button cancels a running probe or starts a new one.
            if (model.probeState.value?.running == true) model.cancelTests() else startProbe(true)
        }.also { content.addView(it, LinearLayout.LayoutParams(-1, -2)) }
        ui.gap(content, 12)
        list = ui.column().also(content::addView)
        renderServers()
    }

    private fun renderServers() {
        // list is null when another page is shown, so nothing is drawn there.
        val list = list ?: return
        val probing = model.probeState.value?.running == true
        testAll?.text = t(if (probing) R.string.pro1_text_2159021558 else R.string.pro1_text_77f84dbc0d)
        list.removeAllViews()
        val all = servers()
        // ServerOrder.order applies the sort key, the query and the filter to entries built from
        // each config.
        val visible = ServerOrder.order(
            all.map { (guid, item) -> ServerOrder.Entry(guid, item.remarks, item.configType.name.lowercase(), delay(guid)) },
            ClientPreferences.string("pro1_server_sort", "original"), query, availableOnly,
        )
        if (visible.isEmpty()) {
            // One text shows when no servers exist at all, another when the search or filter hides
            // them all.
            list.addView(ui.text(t(if (all.isEmpty()) R.string.pro1_text_352671c4a2 else R.string.pro1_text_7a5cfa515a), 15f, Pro1Ui.muted))
        }
        val chosen = MmkvManager.getSelectServer()
        visible.forEach { entry ->
            // Untested and failed servers read as such; a measured delay as pro1_ping_display asks.
            val delay = if (entry.delay > 0) ConnectionMetricsView.ping(entry.delay) else ServerOrder.delayText(entry.delay)
            list.addView(ui.row().apply {
                // The selected server gets a marker after its name, and a long press opens the
                // share dialog.
                addView(ui.settingRow(entry.name + if (entry.id == chosen) t(R.string.pro1_text_5a7af79f30) else "", entry.protocol, delay) {
                    select(entry.id)
                }.apply { setOnLongClickListener { share(entry.id, entry.name); true } }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(ui.button(getString(R.string.pro1_lte_check_one)) {
                    // A single check is skipped while any probe runs.
                    if (model.probeState.value?.running != true) model.testServers(listOf(entry.id))
                })
            }, LinearLayout.LayoutParams(-1, -2))
        }
    }

    private fun select(guid: String) {
        // Unlike canToggle, a running connection does not block choosing a server.
        if (busy || pending || model.serverSwitching.value == true || model.openRefreshRunning.value == true) {
            return message(t(R.string.pro1_text_b335a9f104))
        }
        model.selectServer(guid)
        // After selecting, the connection page opens.
        show(0)
    }

    private fun subscriptionPage() {
        val current = SubscriptionOperations.current()
        // Without a subscription, the page shows only an intro and an add button.
        if (current == null) {
            content.addView(ui.text(getString(R.string.pro1_account_intro), 15f))
            ui.gap(content, 16)
            content.addView(ui.button(t(R.string.pro1_text_91eb6ca6db), true) { linkDialog() })
            return
        }
        val item = current.subscription
        val usage = SubscriptionUsage.parse(item.usageInfo)
        val title = item.profileTitle ?: t(R.string.pro1_text_8c93c34bff)
        val count = MmkvManager.decodeServerList(current.guid).size
        // expire is in seconds, so 86400 becomes 86400000 ms for Date.
        val date = usage.expire?.let { DateFormat.getDateInstance().format(Date(it * 1_000)) }
        val card = ui.column(20).apply { background = ui.hero() }
        card.addView(ui.text(title, 20f, bold = true))
        // null, 0, a past time and a future time each pick their own text, and the last two have
        // the date appended.
        card.addView(ui.text(when {
            usage.expire == null -> t(R.string.pro1_text_5f406034dd)
            usage.expire == 0L -> t(R.string.pro1_text_f0ab3c31e8)
            usage.expire * 1_000 < System.currentTimeMillis() -> t(R.string.pro1_text_019f7e291f) + date
            else -> t(R.string.pro1_text_7b28e452a9) + date
        }, 15f))
        // Divides by 2^30, so 5368709120 bytes gives 5.0 to the format.
        fun size(bytes: Long) = t(R.string.pro1_text_f4aee12c68, bytes / 1_073_741_824.0)
        // A null used value is left out. A missing total and a total of 0 each get their own text.
        card.addView(ui.text(listOfNotNull(
            usage.used?.let { t(R.string.pro1_text_e380d2b4ca, size(it)) },
            when (usage.total) {
                null -> t(R.string.pro1_text_9974f4f4c5)
                0L -> t(R.string.pro1_text_858e61c575)
                else -> t(R.string.pro1_text_79dfc96901, size(usage.total))
            },
        ).joinToString(" · "), 14f, Pro1Ui.muted))
        card.addView(ui.text(t(R.string.pro1_text_e371e40ae3, count), 14f, Pro1Ui.muted))
        content.addView(card, LinearLayout.LayoutParams(-1, -2))
        ui.gap(content, 12)
        content.addView(ui.button(t(R.string.pro1_text_95e92de6b5), true) {
            // Uses idle rather than canEdit, so a refresh is allowed while connected.
            if (idle()) edit(R.string.pro1_text_9a96ea820e) {
                // Waits for the refresh the model starts, then reports its counts.
                val result = model.refreshSubscriptionsOnOpen().await()
                message(t(R.string.pro1_text_47353fa001, result.configCount, result.failureCount))
            }
        })
        content.addView(ui.button(t(R.string.pro1_text_a48859c609)) { linkDialog() })
        content.addView(ui.button(getString(R.string.pro1_account_renew)) {
            // Opens ServiceSubscription.ACCOUNT in whatever handles the view intent.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ServiceSubscription.ACCOUNT)))
        })
        content.addView(ui.button(t(R.string.pro1_text_86ea33aef5)) {
            if (canEdit()) AlertDialog.Builder(this)
                .setTitle(t(R.string.pro1_text_6d039299cd))
                .setMessage(getString(R.string.pro1_account_delete, title, count))
                .setNegativeButton(t(R.string.pro1_text_0ec753be8d), null)
                .setPositiveButton(t(R.string.pro1_text_86ea33aef5)) { _, _ ->
                    edit(R.string.pro1_text_72aecd9ad8) {
                        // A null result picks one message and anything else picks the other.
                        val removed = withContext(Dispatchers.IO) { removeCurrentSubscription() }
                        message(t(if (removed == null) R.string.pro1_text_6c6d266c63 else R.string.pro1_text_4380c9c190))
                    }
                }
                .show()
        })
    }

    /** The replace dialog is its own confirmation: it says the old link stays if the new one fails. */
    private fun linkDialog() {
        if (!canEdit()) return
        // When a subscription already exists, the dialog replaces it instead of adding one.
        val replace = SubscriptionOperations.current() != null
        val input = ui.input(t(R.string.pro1_text_b1b08b4dbd)).apply { setSingleLine() }
        val dialog = AlertDialog.Builder(this)
            .setTitle(t(if (replace) R.string.pro1_text_ebfc794526 else R.string.pro1_text_46f4fe51cc))
            .setMessage(if (replace) t(R.string.pro1_text_2fabe4c80f) else null)
            .setView(input)
            .setPositiveButton(t(if (replace) R.string.pro1_text_9bc7982bde else R.string.pro1_text_559a87f7cc), null)
            .setNegativeButton(t(R.string.pro1_text_0ec753be8d), null)
            .create()
        // Replaces the auto-dismissing listener, so a wrong link keeps the dialog open with its error.
        dialog.setOnShowListener {
            // The button exists only after show, so its listener is set inside the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // normalize returns null for a link it does not accept, which shows the error
                // under the field.
                val url = ServiceSubscription.normalize(input.text.toString())
                if (url == null) input.error = getString(R.string.pro1_account_only_service) else {
                    dialog.dismiss()
                    edit(R.string.pro1_text_39eaaa082b) {
                        val count = withContext(Dispatchers.IO) { importSubscriptionUrl(url) }
                        // The message depends on whether anything was imported and whether a link
                        // was being replaced.
                        message(when {
                            count > 0 && replace -> t(R.string.pro1_text_38056d0259, count)
                            count > 0 -> t(R.string.pro1_text_5706955900, count)
                            replace -> t(R.string.pro1_text_e3b66e8018)
                            else -> t(R.string.pro1_text_b03400e4b7)
                        })
                    }
                }
            }
        }
        dialog.show()
    }

    private fun idle(): Boolean {
        // Also refuses during a probe, which canToggle does not check.
        val free = !busy && !pending && model.openRefreshRunning.value != true &&
            model.serverSwitching.value != true && model.probeState.value?.running != true
        if (!free) message(t(R.string.pro1_text_b335a9f104))
        return free
    }

    /** A refresh may run under a connection (it downloads through it); changing the link may not. */
    private fun canEdit(): Boolean {
        if (!idle()) return false
        // After idle has passed, a running connection still refuses, with its own message.
        if (model.isRunning.value == true) message(t(R.string.pro1_text_09015821a0))
        return model.isRunning.value != true
    }

    private fun edit(failure: Int, work: suspend () -> Unit) {
        // Set and drawn before the work starts, so the toggle and editing buttons refuse at once.
        busy = true
        refresh()
        lifecycleScope.launch {
            try {
                work()
            } catch (error: CancellationException) {
                // Rethrown so a cancelled coroutine ends as cancelled rather than as a failed
                // edit.
                throw error
            } catch (_: Exception) {
                // Any other error shows the text this edit was given.
                message(t(failure))
            } finally {
                busy = false
                // Clears busy and redraws the current page, which also runs refresh.
                show(page)
            }
        }
    }
}
