/*
 * Builds a TV activity entirely in code: a left rail of four navigation buttons picks one of four
 * pages, and show(index) empties the right-hand content column and rebuilds the chosen page each
 * time. The page builders assign shared view fields such as state, power, selected, account,
 * session and metrics. refresh() and renderMetrics() later update those fields from the
 * MainViewModel LiveData observed in onCreate. Starting or stopping the VPN is gated by canToggle
 * and goes through the VpnService consent launcher, startVpn and a 15-second timeout tied to the
 * pending flag. Subscription edits are gated by canEdit and set busy, and pairing state lives in
 * fields saved across recreation plus a lifecycle-bound job started by beginPairing.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.LayerDrawable
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionOperations
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.lifecycle.AppOpenTracker
import com.belvetec.ang.lte.LteAccess
import com.belvetec.ang.lte.LteAuthorization
import com.belvetec.ang.lte.LteCatalog
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.subscription.ServiceSubscription
import com.belvetec.ang.telemetry.ConnectionSnapshot
import com.belvetec.ang.tv.TvPairApi
import com.belvetec.ang.tv.TvServerPolicy
import com.belvetec.ang.update.AppUpdateWorker
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.ServerOrder
import com.belvetec.ang.util.SubscriptionUsage
import com.belvetec.ang.viewmodel.MainViewModel

import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class TvActivity : BaseActivity() {
    private val model: MainViewModel by viewModels()
    /**
     * Created on first use and handed connectRecoveredServer as its callback, so a recovery choice
     * goes through the same selection, consent and startVpn steps as a manual connect.
     */
    private val lteRecovery by lazy { LteRecoveryUi(this, model, ::connectRecoveredServer) }
    private val ui by lazy { Pro1Ui(this) }
    /**
     * Read again from the current configuration on every access, so pages built after a
     * configuration change use the new width; below 800 dp the rail narrows and the outer paddings
     * shrink.
     */
    private val compact get() = resources.configuration.screenWidthDp < 800
    /**
     * Below 620 dp of height, gaps are reduced and the connection page leaves out its
     * manage-subscription button.
     */
    private val shortScreen get() = resources.configuration.screenHeightDp < 620
    /**
     * A start or stop is refused while one is pending or a server switch runs. A running VPN can
     * always be stopped, but a stopped one may start only when no subscription edit (busy) and no
     * open-time refresh is in progress. For example, running with busy set gives true, while
     * stopped with busy set gives false.
     */
    private val canToggle
        get() = !pending && model.serverSwitching.value != true &&
            (model.isRunning.value == true || !busy && model.openRefreshRunning.value != true)
    /**
     * Index of the page on screen: 0 connection, 1 servers, 2 subscription, 3 settings; refresh()
     * and renderMetrics() do nothing unless it is 0.
     */
    internal var page = 0
    /**
     * True while update() or importUrl() has a coroutine in flight; their finally blocks clear it
     * even on failure.
     */
    private var busy = false
    /**
     * True from a start or stop request until the isRunning observer, the consent result or
     * timeout() clears it; it blocks toggling, editing and server selection meanwhile.
     */
    private var pending = false
    /**
     * Incremented by each timeout() call so an older timeout coroutine can tell it was superseded.
     */
    private var connectionAttempt = 0
    /**
     * Filter for the servers page, saved in the instance state.
     */
    private var lteOnly = false
    /**
     * When true, the subscription page shows the pairing panel even though a subscription already
     * exists.
     */
    private var showPairing = false
    /**
     * Last running flag seen from probeState, so the servers page is rebuilt only when that flag
     * flips.
     */
    private var tvProbeRunning = false

    private enum class ButtonStyle { SURFACE, FLAT }
    /**
     * The column inside the right ScrollView that show() empties and refills; onCreate also has a
     * local row named content, which is a different view.
     */
    private lateinit var content: LinearLayout
    /**
     * Replaced by every show() call and appended at the bottom of the new page, so text written
     * before a show() disappears with the old view and callers must set it afterwards.
     */
    internal lateinit var status: TextView
    private lateinit var state: TextView
    private lateinit var power: Button
    /**
     * Cleared by show() so renderMetrics() never writes into a view from a discarded page.
     */
    private var session: TextView? = null
    private var metrics: ConnectionMetricsView? = null
    /**
     * Runs on the main looper, so the tick touches views on the UI thread.
     */
    private val displayHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every second between onResume and onPause to advance the session timer and
     * the metrics view.
     */
    private val displayTick = object : Runnable {
        override fun run() {
            renderMetrics()
            displayHandler.postDelayed(this, 1000L)
        }
    }
    /**
     * Rail buttons in the same order as page indexes, so navigation[page] is the entry for the
     * current page.
     */
    private val navigation = arrayListOf<Button>()
    private lateinit var selected: TextView
    private lateinit var account: TextView
    /**
     * The view that should take focus after show(); updateNavigation points each rail button's
     * right focus at it.
     */
    private var contentFocus: View? = null

    private fun dp(value: Int) = ui.dp(value)

    /**
     * Works only on the connection page. The session length is the snapshot's startedAt measured
     * against SystemClock.elapsedRealtime, so startedAt has to be on that clock. For example, 3725
     * seconds is split into 3725/3600 = 1, 3725/60%60 = 2 and 3725%60 = 5, giving 01:02:05.
     */
    private fun renderMetrics() {
        if (page != 0) return
        // A default snapshot stands in when the LiveData holds no value yet.
        val snapshot = model.connectionSnapshot.value ?: ConnectionSnapshot()
        metrics?.apply {
            setSnapshot(snapshot)
            setRunning(model.isRunning.value == true)
            tick()
        }
        // With startedAt at 0 or the VPN stopped the counter stays at 0, and coerceAtLeast keeps a
        // startedAt later than now from producing a negative time.
        val seconds = if (snapshot.startedAt > 0L && model.isRunning.value == true) {
            ((SystemClock.elapsedRealtime() - snapshot.startedAt) / 1_000L).coerceAtLeast(0L)
        } else 0L
        session?.setTextIfChanged(
            if (model.isRunning.value == true) {
                "Подключено %02d:%02d:%02d".format(Locale.ROOT, seconds / 3_600, seconds / 60 % 60, seconds % 60)
            } else "Готов к подключению"
        )
    }

    /**
     * The fill is chosen in a fixed order: primary buttons always use purple, then selected or
     * focused ones use lavender, then FLAT ones are transparent, and the rest use surface. Focus
     * adds a 2 dp stroke. The same text color tints every compound icon so the icons follow the
     * label.
     */
    private fun paintButton(button: Button, focused: Boolean, primary: Boolean = false) {
        // A selected button is painted like a focused one, so the rail entry for the current page
        // stays highlighted after focus moves away.
        val selected = focused || button.isSelected
        val text =
            if (primary) Pro1Ui.onAccent else if (selected) Pro1Ui.purple else Pro1Ui.ink
        button.background = ui.shape(
            when {
                primary -> Pro1Ui.purple
                selected -> Pro1Ui.lavender
                button.tag == ButtonStyle.FLAT -> Color.TRANSPARENT
                else -> Pro1Ui.surface
            }, 14, null
        ).apply {
            if (focused) setStroke(dp(2), if (primary) Pro1Ui.ink else Pro1Ui.purple)
        }
        button.setTextColor(text)
        button.compoundDrawablesRelative.filterNotNull()
            .forEach { it.setTint(text) }
    }

    /**
     * Wraps ui.button with TV sizing and two lines at most. The generated id lets other views name
     * it in nextFocus*Id, and the style kept in tag is what paintButton reads back.
     */
    private fun button(
        text: String,
        primary: Boolean = false,
        icon: Int? = null,
        style: ButtonStyle = ButtonStyle.SURFACE,
        action: () -> Unit
    ) = ui.button(text, primary, action).apply {
        id = View.generateViewId()
        tag = style
        minimumHeight = dp(56)
        minHeight = dp(56)
        textSize = 17f
        isFocusable = true
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        setPadding(dp(16), dp(10), dp(16), dp(10))
        if (icon != null) {
            setCompoundDrawablesRelative(ui.icon(icon, size = 22), null, null, null)
            compoundDrawablePadding = dp(12)
        }
        // Repaints on every focus change; callers may replace this listener, as the connect button
        // does.
        setOnFocusChangeListener { v, hasFocus -> paintButton(v as Button, hasFocus, primary) }
        paintButton(this, false, primary)
    }

    /**
     * Adds the button full width with a 10 dp bottom margin and returns it, so callers can still
     * adjust its layout params.
     */
    private fun addButton(
        parent: LinearLayout, text: String, primary: Boolean = false,
        icon: Int? = null, style: ButtonStyle = ButtonStyle.SURFACE, action: () -> Unit
    ) = button(text, primary, icon, style, action).also {
        parent.addView(it, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    }

    private fun card(padding: Int = 24) =
        ui.column(padding).apply { background = ui.shape(Pro1Ui.surface, 24, null) }

    /**
     * Reads every stored server, drops entries whose config cannot be decoded or whose remarks
     * TvServerPolicy rejects, and orders the rest by LteCatalog.rank. sortedBy is stable, so equal
     * ranks keep storage order, and the list is rebuilt from storage on each call.
     */
    private fun servers() = MmkvManager.decodeAllServerList()
        .mapNotNull { guid ->
            MmkvManager.decodeServerConfig(guid)
                ?.takeIf { TvServerPolicy.allows(it.remarks) }
                ?.let { guid to it }
        }
        .sortedBy { LteCatalog.rank(it.second.remarks) }

    /**
     * If the stored selection is not one of the allowed TV servers, it is replaced by the first
     * one by rank, or by an empty string when none exist. toggle() treats that empty value as
     * having no server.
     */
    private fun ensureTvSelection() {
        val ids = servers().map { it.first }
        if (MmkvManager.selectServer !in ids) {
            MmkvManager.selectServer = ids.firstOrNull().orEmpty()
        }
    }

    /**
     * Marks the rail button whose index equals page as selected, repaints each button with its
     * current focus, and sends right-arrow focus to the page's focus target when there is one.
     */
    private fun updateNavigation() {
        navigation.forEachIndexed { index, item ->
            item.isSelected = page == index
            paintButton(item, item.hasFocus())
            contentFocus?.let { item.nextFocusRightId = it.id }
        }
    }

    /**
     * Builds the two-column frame once, restores the saved page and pairing fields, then shows a
     * page. show() must run before the observers are registered because it creates status, which
     * the lteStatus observer writes without a check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This local row becomes the activity's root view; the content field is assigned
        // separately below.
        val content = ui.row().apply {
            background = ui.backdrop()
            gravity = Gravity.TOP
            setPadding(
                dp(if (compact) 20 else 32), dp(if (compact) 20 else 28),
                dp(if (compact) 20 else 32), dp(if (compact) 20 else 28)
            )
            clipChildren = false
        }
        val rail = ui.column(8)
        rail.addView(ui.brand(), LinearLayout.LayoutParams(-1, dp(44)))
        rail.addView(ui.text("Android TV", 13f, Pro1Ui.muted).apply {
            setPadding(dp(45), dp(2), 0, 0)
        })
        ui.gap(rail, 28)
        listOf(
            "Подключение" to R.drawable.ic_pro1_notification,
            "Серверы" to R.drawable.ic_routing_24dp,
            "Подписка" to R.drawable.ic_subscriptions_24dp,
            "Настройки" to R.drawable.ic_settings_24dp,
        ).forEachIndexed { index, (label, icon) ->
            addButton(rail, label, icon = icon, style = ButtonStyle.FLAT) { show(index) }.apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
                textSize = if (compact) 14f else 15.5f
                minimumHeight = dp(56)
                minHeight = dp(56)
                (layoutParams as LinearLayout.LayoutParams).bottomMargin = dp(6)
            }.also { navigation += it }
        }
        // A zero-height view with weight 1 takes the free space, pushing the update button and the
        // footer texts to the bottom of the rail.
        rail.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))
        addButton(
            rail, "Обновление",
            icon = R.drawable.ic_check_update_24dp, style = ButtonStyle.FLAT
        ) { startActivity(Intent(this, AppUpdateActivity::class.java)) }.apply {
            textSize = 15f; gravity = Gravity.CENTER_VERTICAL or Gravity.START
            minimumHeight = dp(52); minHeight = dp(52)
            (layoutParams as LinearLayout.LayoutParams).bottomMargin = dp(8)
        }
        ui.gap(rail, 10)
        rail.addView(
            ui.text("Версия 1.0.23", 12f, Pro1Ui.muted).apply {
                setPadding(dp(16), 0, 0, 0)
            })
        rail.addView(
            ui.text("Стрелки · OK · Назад", 12f, Pro1Ui.muted).apply {
                setPadding(dp(16), dp(4), 0, 0)
            }
        )
        content.addView(
            ScrollView(this).apply {
                isFillViewport = true; isVerticalScrollBarEnabled = false
                addView(rail, FrameLayout.LayoutParams(-1, -2))
            }, LinearLayout.LayoutParams(dp(if (compact) 176 else 200), -1).apply {
                marginEnd = dp(if (compact) 20 else 32)
            }
        )
        this.content = ui.column().apply { clipChildren = false }
        content.addView(
            ScrollView(this).apply {
                isFillViewport = true; clipChildren = false; clipToPadding = false
                setPadding(dp(4), 0, dp(4), dp(8))
                addView(this@TvActivity.content)
            }, LinearLayout.LayoutParams(0, -1, 1f)
        )
        setContentView(content)
        // A missing bundle yields false, null or 0 for each restored field, which is the same
        // state as a fresh start.
        lteOnly = savedInstanceState?.getBoolean("lteOnly") == true
        showPairing = savedInstanceState?.getBoolean("showPairing") == true
        deviceSecret = savedInstanceState?.getString("secret")
        pairingCode = savedInstanceState?.getString("pairCode")
        expiresAt = savedInstanceState?.getLong("expiresAt") ?: 0L
        deliveredUrl = savedInstanceState?.getString("deliveredUrl")
        // With no saved page, the activity opens the subscription page (2) when no subscription
        // exists and the connection page (0) otherwise.
        show(savedInstanceState?.getInt("page") ?: if (SubscriptionOperations.current() == null) 2 else 0)
        // A change of isRunning confirms the start or stop that was requested, so pending is
        // cleared before the page is repainted.
        model.isRunning.observe(this) { pending = false; refresh() }
        model.serverSwitching.observe(this) { refresh() }
        model.connectionSnapshot.observe(this) { renderMetrics() }
        model.lteStatus.observe(this) { status.text = LteRecoveryUi.text(this, it); lteRecovery.render(it) }
        model.openRefreshRunning.observe(this) { refresh() }
        model.openRefreshResult.observe(this) { refresh() }
        // On the servers page, a flip of the running flag rebuilds the page so the cancel button
        // appears or goes away; other updates only rewrite the progress count.
        model.probeState.observe(this) { value ->
            val changed = tvProbeRunning != value.running
            tvProbeRunning = value.running
            if (page == 1) {
                if (changed) show(1)
                status.text = "Проверено: ${value.completed} / ${value.total}"
            }
        }
        // A list change rebuilds the servers page when it is visible, because its buttons are
        // built from servers(); other pages only repaint.
        model.updateListAction.observe(this) { if (page == 1) show(1) else refresh() }
        model.startListenBroadcast()
        model.initAssets(assets)
        SubscriptionUpdater.sync()
        AppUpdateWorker.schedule(this)
        model.checkAppUpdateOnOpen()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Away from the home page, Back returns home. On home the callback disables itself
                // and re-dispatches, so the default Back handling runs; it is enabled again after,
                // since that handling may only move the task to the background.
                if (page != 0) show(0) else { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
            }
        })
    }

    /**
     * Writes the same keys that onCreate reads back; the pairing job and the views are not saved
     * and are rebuilt.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("lteOnly", lteOnly)
        outState.putBoolean("showPairing", showPairing)
        outState.putInt("page", page)
        outState.putString("secret", deviceSecret)
        outState.putString("pairCode", pairingCode)
        outState.putLong("expiresAt", expiresAt)
        outState.putString("deliveredUrl", deliveredUrl)
        super.onSaveInstanceState(outState)
    }

    /**
     * The open-time refresh starts only when AppOpenTracker.claim() returns true, a subscription
     * exists and neither busy nor pending is set. The display tick is removed before posting so
     * two ticks never run at once.
     */
    override fun onResume() {
        super.onResume()
        refresh()
        if (AppOpenTracker.claim() && SubscriptionOperations.current() != null && !busy && !pending) {
            lifecycleScope.launch {
                model.refreshSubscriptionsOnOpen().await()
            }
        }
        MessageUtil.sendMsg2Service(this, MessageUtil.MSG_REGISTER_CLIENT, "")
        displayHandler.removeCallbacks(displayTick)
        displayHandler.post(displayTick)
    }

    /**
     * Stopping the tick here pairs with the post in onResume.
     */
    override fun onPause() {
        displayHandler.removeCallbacks(displayTick)
        super.onPause()
    }

    /**
     * The pairing job is cancelled first because the views it updates are about to be removed. The
     * title and subtitle are picked from lists indexed by page, so index must be 0 to 3, or the
     * list lookup throws.
     */
    internal fun show(index: Int) {
        pairing?.cancel()
        pairing = null
        page = index
        metrics = null
        session = null
        content.removeAllViews()
        contentFocus = null
        content.addView(
            ui.text(
                listOf("Подключение", "Серверы", "Подписка на телевизоре", "Настройки")[index], 28f, bold = true
            )
        )
        content.addView(
            ui.text(
                listOf(
                    "Ваш интернет — под рукой.",
                    "Выберите сервер для подключения.",
                    "Добавьте подписку с телефона или через личный кабинет.",
                    "Ваш PRO1VPN на большом экране."
                )[index], 15f, Pro1Ui.muted
            )
        )
        ui.gap(content, if (shortScreen) 16 else 20)
        // A fresh status view for each page; it is added to the content only after the page body,
        // so it always sits at the bottom.
        status = ui.text("", 14f, Pro1Ui.muted).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        when (index) {
            0 -> connectionPage()
            1 -> serversPage()
            2 -> subscriptionPage()
            3 -> settingsPage()
        }
        ui.gap(content, 10)
        content.addView(status)
        updateNavigation()
        refresh()
        // Focus is requested on the next frame and only if page still equals index, so a show()
        // called again in between keeps its own focus.
        contentFocus?.let {
            it.nextFocusLeftId = navigation[index].id
            content.post { if (page == index) it.requestFocus() }
        }
    }

    /**
     * At 840 dp of width or more the main card and the metrics view sit side by side; otherwise
     * they stack. This builder assigns state, power, selected, session, account and metrics, and
     * refresh() returns early until state has been set here.
     */
    private fun connectionPage() {
        val dual = resources.configuration.screenWidthDp >= 840
        val layout = ui.row().apply {
            gravity = Gravity.TOP
            if (!dual) orientation = LinearLayout.VERTICAL
        }
        val main = ui.column()
        main.addView(card(if (shortScreen) 18 else 22).apply {
            background = ui.hero()
            addView(ui.row().apply {
                addView(ui.text("", 23f, bold = true).apply {
                    accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                    state = this
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(
                    ImageView(this@TvActivity).apply { setImageResource(R.drawable.ic_pro1_mark) },
                    LinearLayout.LayoutParams(dp(36), dp(40))
                )
            })
            ui.gap(this, if (shortScreen) 12 else 16)
            power = button("Подключить VPN", true) { toggle() }
            // This replaces the style tag set by button(); paintButton checks primary before the
            // tag, so the fill is unaffected.
            power.tag = "tv-connect"
            power.minimumHeight = dp(64); power.minHeight = dp(64)
            // Replaces the listener installed by button(), so focus repaints the connect button
            // through paintConnect instead of paintButton.
            power.setOnFocusChangeListener { _, _ -> paintConnect() }
            power.nextFocusLeftId = navigation[0].id
            addView(power, LinearLayout.LayoutParams(-1, -2))
            ui.gap(this, if (shortScreen) 12 else 20)
            addView(ui.text("Сервер подключения", 13f, Pro1Ui.muted))
            ui.gap(this, 6)
            selected = button(
                "",
                icon = R.drawable.ic_routing_24dp,
                style = ButtonStyle.FLAT
            ) { show(1) }.apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
                minimumHeight = dp(64)
                minHeight = dp(64)
                nextFocusLeftId = navigation[0].id
                // Replaces the single icon set by button() with a start icon and an end chevron,
                // which paintButton tints along with the text.
                setCompoundDrawablesRelative(
                    ui.icon(R.drawable.ic_routing_24dp),
                    null,
                    ui.icon(R.drawable.ic_pro1_chevron),
                    null
                )
            }
            addView(selected, LinearLayout.LayoutParams(-1, -2))
            ui.gap(this, 8)
            addView(ui.text("", 13f, Pro1Ui.muted).also { session = it }, LinearLayout.LayoutParams(-1, -2))
        }, LinearLayout.LayoutParams(-1, -2))
        ui.gap(main, 14)
        main.addView(card(18).apply {
            addView(ui.text("Подписка PRO1VPN", 16f, bold = true))
            ui.gap(this, 8)
            account = ui.text("", 13f, Pro1Ui.muted)
            addView(account)
            // On short screens the manage-subscription button is left out to save height.
            if (!shortScreen) {
                ui.gap(this, 8)
            addButton(
                this, "Управление подпиской",
                icon = R.drawable.ic_subscriptions_24dp, style = ButtonStyle.FLAT
            ) { show(2) }.apply {
                minimumHeight = dp(48)
                minHeight = dp(48)
                textSize = 14f
                nextFocusLeftId = navigation[0].id
                (layoutParams as LinearLayout.LayoutParams).bottomMargin = 0
            }
            }
        }, LinearLayout.LayoutParams(-1, -2))
        layout.addView(
            main, if (dual) LinearLayout.LayoutParams(0, -2, 1.05f).apply { marginEnd = dp(18) } else
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(16) })
        // The metrics view's callback asks the service for an immediate check with MSG_CHECK_NOW.
        layout.addView(ConnectionMetricsView(this, true) {
            MessageUtil.sendMsg2Service(this, MessageUtil.MSG_CHECK_NOW, "")
        }.also { metrics = it }, if (dual) {
            LinearLayout.LayoutParams(0, -2, 1f)
        } else {
            LinearLayout.LayoutParams(-1, -2)
        })
        content.addView(layout, LinearLayout.LayoutParams(-1, -2))
        contentFocus = power
    }

    /**
     * Returns early until connectionPage has created power. The fill follows the running state,
     * and a focused button gets a 3 dp ink outline layered over that fill. A disabled button drops
     * to 55% alpha, which is why refresh() sets isEnabled before calling this.
     */
    private fun paintConnect() {
        if (!::power.isInitialized) return
        val running = model.isRunning.value == true
        power.background = ui.accentBackground(running)
        power.setTextColor(if (running) Color.WHITE else Pro1Ui.onAccent)
        if (power.hasFocus()) {
            power.background = LayerDrawable(arrayOf(
                power.background,
                ui.shape(Color.TRANSPARENT, 14, Pro1Ui.ink).apply {
                    setStroke(dp(3), Pro1Ui.ink)
                }
            ))
        }
        power.alpha = if (power.isEnabled) 1f else .55f
    }

    /**
     * The theme choice is stored and recreate() is called so the new theme applies; the interval
     * choice rebuilds page 3 so its button label shows the new value.
     */
    private fun settingsPage() {
        val preferences = ClientPreferences
        contentFocus = addButton(
            settingsSection("Оформление"), "Тема приложения", icon = R.drawable.ic_pro1_theme
        ) {
            val options = listOf(
                "auto" to "Системная", "light" to "Светлая", "dark" to "Тёмная", "green" to "Зелёная"
            )
            AlertDialog.Builder(this)
                .setTitle("Тема приложения")
                .setSingleChoiceItems(options.map { it.second }.toTypedArray(), options.indexOfFirst {
                    it.first == preferences.string("pro1_theme", "auto")
                }) { dialog, which ->
                    preferences.set("pro1_theme", options[which].first)
                    dialog.dismiss(); recreate()
                }
                .setNegativeButton("Отмена", null)
                .show()
        }
        val connection = settingsSection("Подключение и показатели")
        settingsToggle(connection, preferences, "Проверять пинг автоматически", "pro1_live_ping", true)
        // The same default of 30 and bounds of 15 and 300 are passed at both reads of the
        // interval, so the label and the checked item agree.
        addButton(connection, "Интервал проверки · ${preferences.number("pro1_live_ping_interval", 30, 15, 300)} с") {
            val values = listOf(15, 30, 60, 120, 300)
            AlertDialog.Builder(this)
                .setTitle("Интервал проверки")
                .setSingleChoiceItems(
                    values.map { "$it секунд" }.toTypedArray(),
                    values.indexOf(preferences.number("pro1_live_ping_interval", 30, 15, 300))
                ) { dialog, which ->
                    preferences.set("pro1_live_ping_interval", values[which].toString())
                    dialog.dismiss(); show(3)
                }
                .setNegativeButton("Отмена", null)
                .show()
        }
        settingsToggle(connection, preferences, "Скорость загрузки и отдачи", "pref_speed_enabled", true)
        settingsToggle(connection, preferences, "Запускать VPN при включении ТВ", "pref_is_booted", false)
        val application = settingsSection("Приложение")
        addButton(
            application, "Обновление приложения",
            icon = R.drawable.ic_check_update_24dp, style = ButtonStyle.SURFACE
        ) {
            startActivity(Intent(this, AppUpdateActivity::class.java))
        }
        addButton(application, getString(R.string.pro1_notify_title), style = ButtonStyle.SURFACE) {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }
        addButton(application, "Диагностика", style = ButtonStyle.SURFACE) {
            startActivity(Intent(this, DiagnosticsActivity::class.java))
        }
        application.addView(
            ui.text("PRO1VPN TV · 1.0.23", 13f, Pro1Ui.muted).apply {
                setPadding(dp(16), dp(8), dp(16), dp(8))
            }
        )
    }

    /**
     * Adds a heading, the card and a trailing gap to content, and returns the card so callers add
     * their buttons inside it.
     */
    private fun settingsSection(title: String) = content.let { parent ->
        parent.addView(ui.text(title, 17f, bold = true))
        ui.gap(parent, 10)
        card(12).also {
            parent.addView(it, LinearLayout.LayoutParams(-1, -2))
            ui.gap(parent, 18)
        }
    }

    /**
     * Each click inverts the stored flag and rewrites the label from storage rather than from a
     * local copy.
     */
    private fun settingsToggle(
        parent: LinearLayout, preferences: ClientPreferences, title: String, key: String, fallback: Boolean
    ) {
        // Declared lateinit so the click lambda can refer to the button returned by the same
        // addButton call.
        lateinit var item: Button
        fun describe() = "$title · ${if (preferences.bool(key, fallback)) "Включено" else "Выключено"}"
        item = addButton(parent, describe()) {
            preferences.set(key, !preferences.bool(key, fallback))
            item.text = describe()
        }
    }

    /**
     * Builds the All/LTE tabs, a test-all button and a two-column grid of servers. The active tab
     * is drawn as primary.
     */
    private fun serversPage() {
        content.addView(ui.row().apply {
            addView(button(getString(R.string.pro1_lte_all), !lteOnly) {
                lteOnly = false; show(1)
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(12) })
            addView(button(getString(R.string.pro1_lte_tab), lteOnly) {
                lteOnly = true; show(1)
            }, LinearLayout.LayoutParams(0, -2, 1f))
        })
        ui.gap(content, 12)
        // In LTE mode, servers with rank 1 are hidden; the list is computed once, and the buttons
        // below capture it.
        val visible = servers()
            .filterNot { lteOnly && LteCatalog.rank(it.second.remarks) == 1 }
        addButton(
            content,
            if (lteOnly) getString(R.string.pro1_lte_scan)
            else "Проверить все серверы"
        ) {
            // In LTE mode, only the listed servers for which LteCatalog.isManual is true are
            // tested.
            model.testServers(
                visible
                    .filterNot { lteOnly && !LteCatalog.isManual(it.second.remarks) }
                    .map { it.first }
            )
        }
        // With no visible servers, the page offers to add a subscription or refresh the existing
        // one, and returns without drawing a grid.
        if (visible.isEmpty()) {
            content.addView(card().apply {
                addView(ui.text("Серверы пока не загружены", 20f, bold = true))
                ui.gap(this, 16)
                contentFocus = if (SubscriptionOperations.current() == null) {
                    addButton(this, "Добавить подписку", true) { show(2) }
                } else {
                    addButton(this, "Обновить подписку", true) { update() }
                }
            })
            return
        }
        val probe = model.probeState.value
        // The cancel button exists only while a probe runs; the probeState observer rebuilds the
        // page when that changes.
        if (probe?.running == true) {
            addButton(content, getString(android.R.string.cancel)) {
                model.cancelTests()
            }
        }
        // Servers are laid out two per row, so five servers give rows of 2, 2 and 1.
        visible.chunked(2).forEach { pair ->
            content.addView(ui.row().apply {
                clipChildren = false
                pair.forEachIndexed { column, (guid, item) ->
                    val suffix = if (MmkvManager.selectServer == guid) "✓  " else ""
                    val select = button(suffix + item.remarks) {
                        // Selection is ignored during a subscription edit, a pending start or
                        // stop, a server switch or an open-time refresh; otherwise the choice is
                        // stored and the connection page is shown.
                        if (!busy && !pending && model.serverSwitching.value != true &&
                            model.openRefreshRunning.value != true
                        ) {
                            model.selectServer(guid)
                            show(0)
                        }
                    }.apply {
                        minimumHeight = dp(80)
                        gravity = Gravity.CENTER_VERTICAL or Gravity.START
                        isSelected = MmkvManager.selectServer == guid
                        paintButton(this, false)
                        // The first server button becomes the page's focus target.
                        if (contentFocus == null) contentFocus = this
                    }
                    addView(ui.column().apply {
                        addView(select, LinearLayout.LayoutParams(-1, -2))
                        // A server without stored test info shows a delay of 0, formatted by
                        // ServerOrder.delayText.
                        val delay = MmkvManager.decodeServerAffiliationInfo(guid)?.testDelayMillis ?: 0L
                        addView(
                            button("${getString(R.string.pro1_lte_check_one)} · ${ServerOrder.delayText(delay)}") {
                                // A single test is not started while a full probe is running.
                                if (!busy && !pending && model.probeState.value?.running != true) {
                                    model.testServers(listOf(guid))
                                }
                            }, LinearLayout.LayoutParams(-1, -2)
                        )
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply {
                        if (column == 0) marginEnd = dp(12)
                    })
                }
                // A lone last server gets an empty weighted spacer so its card keeps half the row
                // width.
                if (pair.size == 1) addView(View(this@TvActivity), LinearLayout.LayoutParams(0, 1, 1f))
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
        }
    }

    /**
     * With a subscription and showPairing false, shows a summary card; otherwise shows the pairing
     * panel and starts the pairing job. The pairing views are published through pairCode,
     * pairStatus and qr for code outside this builder.
     */
    private fun subscriptionPage() {
        val current = SubscriptionOperations.current()
        if (current != null && !showPairing) {
            content.addView(card(24).apply {
                background = ui.hero()
                val usage = SubscriptionUsage.parse(current.subscription.usageInfo)
                addView(ui.brand(), LinearLayout.LayoutParams(dp(240), dp(48)))
                ui.gap(this, 20)
                // expire is in seconds: 0 means no limit, a positive value is multiplied by 1000
                // and compared with the current time, and a negative or missing value means no
                // term. For example, 1_700_000_000 becomes 1_700_000_000_000 ms before the
                // comparison.
                addView(
                    ui.text(
                        usage.expire?.let { value ->
                            if (value == 0L) "Без ограничения срока"
                            else if (value > 0)
                                "${if (value * 1_000 < System.currentTimeMillis()) "Истекла " else "Действует до "}" +
                                    DateFormat.getDateInstance().format(Date(value * 1_000))
                            else "Срок подписки не указан"
                        } ?: "Срок подписки не указан", 25f, bold = true
                    )
                )
                ui.gap(this, 12)
                addView(
                    ui.text("Серверов для телевизора: ${servers().size}", 16f, Pro1Ui.muted)
                )
                // Bytes are divided by 2^30 and shown with one decimal, so 1_610_612_736 bytes
                // shows as 1.5.
                usage.used?.let {
                    addView(
                        ui.text(
                            "Использовано %.1f ГБ".format(Locale.getDefault(), it / 1_073_741_824.0),
                            16f, Pro1Ui.muted
                        )
                    )
                }
                ui.gap(this, 24)
                contentFocus = addButton(
                    this, "Обновить подписку", true, icon = R.drawable.ic_pro1_refresh
                ) { update() }
                // Setting showPairing and rebuilding page 2 switches this page to the pairing
                // panel.
                addButton(this, "Подключить другую подписку с телефона") {
                    if (canEdit()) {
                        showPairing = true
                        show(2)
                    }
                }
                addButton(this, "Ввести ссылку вручную") { manual() }
                // Removal runs only after canEdit() passes and the dialog is confirmed, inside a
                // coroutine tied to the activity.
                addButton(this, "Удалить подписку с ТВ") {
                    if (canEdit()) AlertDialog.Builder(this@TvActivity)
                        .setTitle("Удалить подписку с ТВ?")
                        .setMessage("Подписка на других устройствах сохранится.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Удалить") { _, _ ->
                            lifecycleScope.launch { removeSubscriptionAndReshowPage(current) }
                        }
                        .show()
                }
            }, LinearLayout.LayoutParams(-1, -2))
            return
        }
        content.addView(card(24).apply {
            val panels = ui.row().apply {
                gravity = Gravity.CENTER_VERTICAL
                if (compact) orientation = LinearLayout.VERTICAL
            }
            val info = ui.column().apply {
                addView(ui.text("Код с телевизора", 14f, Pro1Ui.muted))
                ui.gap(this, 16)
                addView(ui.text("Получаем код…", 40f, bold = true).apply {
                    typeface = Typeface.MONOSPACE
                    isSingleLine = true
                    // The code's text size shrinks from 40 sp down to 22 sp in 1 sp steps, so a
                    // long code still fits on one line.
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        this, 22, 40, 1, TypedValue.COMPLEX_UNIT_SP
                    )
                    pairCode = this
                }, LinearLayout.LayoutParams(-1, dp(54)))
                ui.gap(this, 8)
                addView(ui.text("", 14f, Pro1Ui.muted).apply {
                    accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                    pairStatus = this
                })
                ui.gap(this, 20)
                addView(ui.text("Откройте личный кабинет и введите код", 15f, bold = true))
                addView(ui.text("lk.vpn-provider.example/tv", 17f, Pro1Ui.purple))
                ui.gap(this, 12)
                addView(
                    ui.text(
                        "Или на телефоне: PRO1VPN → Подписка → Подключить телевизор. " +
                            "Сканируйте QR или введите код.",
                        14f, Pro1Ui.muted
                    )
                )
            }
            // On compact screens the panels stack, with the QR view centered under the text;
            // otherwise they sit side by side with the text taking the free width.
            panels.addView(info, LinearLayout.LayoutParams(
                if (compact) -1 else 0,
                -2,
                if (compact) 0f else 1f
            ).apply {
                if (compact) bottomMargin = dp(20) else marginEnd = dp(20)
            })
            panels.addView(ImageView(this@TvActivity).apply {
                contentDescription = "QR для подключения телевизора"
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(dp(12), dp(12), dp(12), dp(12))
                background = ui.shape(Color.WHITE, 16, null)
                qr = this
            }, LinearLayout.LayoutParams(dp(184), dp(184)).apply {
                if (compact) gravity = Gravity.CENTER_HORIZONTAL
            })
            addView(panels)
        })
        ui.gap(content, 18)
        content.addView(ui.row().apply {
            clipChildren = false
            // The new-code button is the page's focus target; the non-null assertion holds because
            // it is assigned just above.
            contentFocus = button("Получить новый код") { restartPairing() }
            addView(contentFocus!!, LinearLayout.LayoutParams(0, -2, 1f).apply {
                marginEnd = dp(12)
            })
            addView(button("Ввести ссылку вручную") { manual() },
                LinearLayout.LayoutParams(0, -2, 1f))
        })
        ui.gap(content, 12)
        content.addView(ui.row().apply {
            clipChildren = false
            addView(button(
                "Обновить подписку",
                icon = R.drawable.ic_cloud_download_24dp
            ) { update() },
                LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(12) })
            // The remove button appears only when a subscription exists; otherwise an empty
            // weighted view keeps the update button at half width.
            if (SubscriptionOperations.current() != null) {
                addView(button("Удалить подписку с ТВ") {
                    if (canEdit()) AlertDialog.Builder(this@TvActivity)
                        .setTitle("Удалить подписку с ТВ?")
                        .setMessage("Подписка на других устройствах сохранится.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Удалить") { _, _ ->
                            lifecycleScope.launch { removeCurrentSubscriptionAndReshowPage() }
                        }
                        .show()
                },
                    LinearLayout.LayoutParams(0, -2, 1f))
            } else {
                addView(View(this@TvActivity), LinearLayout.LayoutParams(0, 1, 1f))
            }
        })
        // Called last, after pairCode, pairStatus and qr point at this page's views.
        beginPairing()
    }

    /**
     * Acts only on the connection page after it has been built. A valid TV server is picked again
     * only when fully idle, so the selection never changes during a start, stop, edit or refresh.
     * Both labels come from the same states: pending while running shows the disconnecting text,
     * and pending while stopped shows the connecting text.
     */
    private fun refresh() {
        if (page != 0 || !::state.isInitialized) return
        val running = model.isRunning.value == true
        val switching = pending || model.serverSwitching.value == true
        if (!running && !busy && !switching && model.openRefreshRunning.value != true) ensureTvSelection()
        val lamp = when {
            switching -> Pro1Ui.purple
            running -> Pro1Ui.green
            else -> Pro1Ui.muted
        }
        state.text = when {
            switching && running -> "Отключаем…"
            switching -> "Подключаем…"
            running -> "VPN подключён"
            else -> "Готов к подключению"
        }
        state.setTextColor(Pro1Ui.ink)
        state.setCompoundDrawablesRelative(ui.shape(lamp, 8, null).apply {
            setBounds(0, 0, dp(8), dp(8))
        }, null, null, null)
        val guid = MmkvManager.selectServer
        val quick = if (SubscriptionOperations.current() == null) "Добавить подписку"
        else "Выбрать сервер"
        // The chosen server's name is shown only if TvServerPolicy allows it; otherwise the button
        // shows a quick action that depends on whether a subscription exists.
        val server = guid?.let(MmkvManager::decodeServerConfig)
            ?.takeIf { TvServerPolicy.allows(it.remarks) }
        selected.text = server?.remarks ?: quick
        power.text = when {
            switching && running -> "Отключаем…"
            switching -> "Подключаем…"
            running -> "Отключить VPN"
            else -> "Подключить VPN"
        }
        power.contentDescription = power.text
        // isEnabled is set before paintConnect because paintConnect reads it to pick the alpha.
        power.isEnabled = canToggle
        paintConnect()
        renderMetrics()
        val subscription = SubscriptionOperations.current()?.subscription
        val usage = SubscriptionUsage.parse(subscription?.usageInfo)
        // Uses the same expiry rules as the subscription page, without marking an expired term,
        // and adds the count of allowed TV servers.
        account.text = if (subscription == null) "Подписка пока не добавлена" else
            (usage.expire?.let { value ->
            if (value == 0L) "Без ограничения срока"
            else if (value > 0) "До ${DateFormat.getDateInstance().format(Date(value * 1_000))}"
            else "Срок не указан"
        } ?: "Срок не указан") + "\nДоступно серверов: ${servers().size}"
    }

    /**
     * While running, the same server gets MSG_STATE_RESTART and a different server is switched
     * through the view model. When stopped, the server is selected and the VPN started, asking for
     * consent first if needed.
     */
    private fun connectRecoveredServer(id: String) {
        if (model.isRunning.value == true) {
            if (MmkvManager.selectServer == id) {
                MessageUtil.sendMsg2Service(this, MessageUtil.MSG_STATE_RESTART, "")
                return
            }
            model.selectServer(id, false)
            return
        }
        MmkvManager.selectServer = id
        MmkvManager.encodeSettings("pref_mode", "VPN")
        // VpnService.prepare returns an Intent when user consent is still needed and null when it
        // is already granted, in which case the VPN starts directly.
        VpnService.prepare(this)?.let {
            // pending blocks other toggles while the consent screen is open; the permission
            // callback clears it on refusal.
            pending = true
            model.setRecoveryPermissionPending(true)
            return permission.launch(it)
        }
        startVpn()
    }

    /**
     * Stopping sets the manual-pause flag, marks pending, stops the service and arms the timeout.
     * Starting first repairs the selection, opens the subscription page when no server exists,
     * refuses a blocked LTE profile, forces VPN mode and asks for consent when needed.
     */
    private fun toggle() {
        if (!canToggle) return
        model.cancelLteRecovery()
        if (model.isRunning.value == true) {
            ClientPreferences.set("pro1_manual_pause", true)
            pending = true
            CoreServiceManager.stopVService(this)
            refresh()
            timeout()
            return
        }
        ensureTvSelection()
        // An empty selection means no allowed server exists, so the user is sent to the
        // subscription page.
        if (MmkvManager.selectServer.isNullOrEmpty()) return show(2)
        if (LteAuthorization.blockedProfile(MmkvManager.selectServer)) {
            LteAccess.expired()
            return
        }
        MmkvManager.encodeSettings("pref_mode", "VPN")
        VpnService.prepare(this)?.let {
            pending = true
            model.setRecoveryPermissionPending(true)
            return permission.launch(it)
        }
        startVpn()
    }

    /**
     * Checks the LTE block again because this can run after the consent screen, some time after
     * toggle() passed the same check. On success it clears the manual-pause flag, sets pending and
     * arms the timeout.
     */
    private fun startVpn() {
        if (LteAuthorization.blockedProfile(MmkvManager.selectServer)) {
            pending = false
            LteAccess.expired()
            refresh()
            return
        }
        ClientPreferences.set("pro1_manual_pause", false)
        pending = true
        CoreServiceManager.startVService(this)
        refresh()
        timeout()
    }

    /**
     * Each call takes a new attempt number. After 15 s, only the newest attempt that is still
     * pending clears the flag, sends MSG_REGISTER_CLIENT again and reports failure. For example, a
     * stop followed quickly by a start leaves the first coroutine seeing 1 != 2, so it does
     * nothing.
     */
    private fun timeout() {
        val attempt = ++connectionAttempt
        // The coroutine is tied to lifecycleScope, so it is dropped if the activity is destroyed
        // first.
        lifecycleScope.launch {
            delay(15_000)
            if (pending && attempt == connectionAttempt) {
                pending = false
                refresh()
                MessageUtil.sendMsg2Service(
                    this@TvActivity, MessageUtil.MSG_REGISTER_CLIENT, ""
                )
                status.text = "Не удалось изменить состояние VPN. Попробуйте снова."
            }
        }
    }

    /**
     * Registered in a property initializer, during construction, as the Activity Result API
     * requires before the activity starts. A refusal cancels LTE recovery and clears pending;
     * approval continues in startVpn.
     */
    private val permission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        model.setRecoveryPermissionPending(false)
        if (result.resultCode != RESULT_OK) model.cancelLteRecovery()
        if (result.resultCode == RESULT_OK) startVpn() else {
            pending = false
            refresh()
            status.text = "Разрешение VPN не получено"
        }
    }

    /**
     * Returns false silently during a pending action, an edit, a refresh or a server switch, and
     * with a message only when the VPN is running.
     */
    internal fun canEdit(): Boolean {
        if (busy || pending || model.openRefreshRunning.value == true ||
            model.serverSwitching.value == true
        ) return false
        if (model.isRunning.value == true) {
            status.text = "Для изменения подписки отключите VPN"
            return false
        }
        return true
    }

    /**
     * busy is set and the page repainted first so the connect button is disabled during the
     * refresh. CancellationException is rethrown so coroutine cancellation, which uses this type
     * on the JVM, is not reported as a network failure.
     */
    private fun update() {
        if (!canEdit()) return
        busy = true; refresh(); status.text = "Обновляем подписку…"
        lifecycleScope.launch {
            try {
                val result = model.refreshSubscriptionsOnOpen().await()
                // The servers page is rebuilt when visible because its grid is built from the
                // stored list.
                if (page == 1) show(1)
                status.text =
                    "Загружено серверов: ${result.configCount}. Ошибок: ${result.failureCount}"
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                status.text = "Не удалось обновить. Проверьте интернет"
            } finally {
                busy = false
                refresh()
            }
        }
    }

    /**
     * The positive button gets its listener in OnShowListener, replacing the default handler that
     * would dismiss the dialog, so invalid input keeps the dialog open with an error.
     * ServiceSubscription.normalize returning null marks the input as rejected.
     */
    private fun manual() {
        if (!canEdit()) return
        val input = EditText(this).apply {
            hint = "https://sub.vpn-provider.example/…"
            setSingleLine()
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Ссылка подписки PRO1VPN")
            .setView(input)
            .setPositiveButton("Добавить", null)
            .setNegativeButton("Отмена", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val url = ServiceSubscription.normalize(input.text.toString())
                if (url == null) input.error = "Нужна ссылка подписки PRO1VPN"
                else { dialog.dismiss(); accept(url) }
            }
        }
        dialog.show()
    }

    /**
     * A different URL over an existing subscription needs confirmation; with no subscription or
     * the same URL, the import starts at once.
     */
    internal fun accept(url: String) {
        if (!canEdit()) return
        val current = SubscriptionOperations.current()
        if (current != null && current.subscription.url != url) {
            AlertDialog.Builder(this)
                .setTitle("Заменить подписку на ТВ?")
                .setNegativeButton("Отмена") { _, _ -> status.text = "Замена отменена" }
                .setPositiveButton("Заменить") { _, _ -> importUrl(url) }
                .show()
            return
        }
        importUrl(url)
    }

    /**
     * canEdit() is checked again because the replace dialog may be confirmed after the state has
     * changed. The import runs on Dispatchers.IO and returns a count of added entries.
     */
    private fun importUrl(url: String) {
        if (!canEdit()) return
        busy = true
        status.text = "Загружаем подписку…"
        lifecycleScope.launch {
            try {
                val added = withContext(Dispatchers.IO) { SubscriptionOperations.importUrl(url) }
                // After a successful import, the pairing service is told to finish for this device
                // secret, with any failure ignored by runCatching. The pairing fields are then
                // cleared so a later pairing starts fresh.
                if (added > 0) {
                    deviceSecret?.let {
                        runCatching { TvPairApi.call("finish", JSONObject().put("device_secret", it)) }
                    }
                    deviceSecret = null
                    pairingCode = null
                    deliveredUrl = null
                    showPairing = false
                    // show(0) runs before the status text is set because show() replaces the
                    // status view.
                    show(0)
                    status.text = "Подписка добавлена. Нажмите «Подключиться»"
                } else status.text =
                    "Ссылка сохранена, но серверы пока не загрузились. Нажмите «Обновить подписку»"
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                status.text =
                    "Не удалось загрузить подписку. Проверьте сеть и обновите её снова"
            } finally {
                busy = false
                refresh()
            }
        }
    }

    /**
     * The pairing code, secret, expiry and delivered URL stay in fields so page rebuilds and
     * recreation reuse them; all but the job and views are saved in onSaveInstanceState.
     */
    internal var deviceSecret: String? = null
    internal var pairingCode: String? = null
    /**
     * Reset to 0 together with the other pairing fields when pairing restarts.
     */
    internal var expiresAt = 0L
    internal var deliveredUrl: String? = null
    /**
     * The running pairing loop, cancelled by show(), restartPairing and beginPairing before a
     * replacement starts.
     */
    private var pairing: Job? = null
    /**
     * Assigned each time subscriptionPage builds the pairing panel.
     */
    internal var pairCode: TextView? = null
    internal var pairStatus: TextView? = null
    internal var qr: ImageView? = null

    /**
     * Clears the code, secret, delivered URL and expiry before starting, so beginPairing cannot
     * reuse the old code and requests a new one.
     */
    private fun restartPairing() {
        pairing?.cancel()
        pairing = null
        deviceSecret = null
        pairingCode = null
        deliveredUrl = null
        expiresAt = 0L
        beginPairing()
    }

    /**
     * Does nothing when there is no current subscription.
     */
    internal fun removeCurrentSubscriptionCache() {
        SubscriptionOperations.current()?.let(::removeSubscriptionCache)
    }

    /** Keeps a pairing code on screen while resumed and waits for a link sent to it. */
    private fun beginPairing() {
        // Cancelling the earlier job first keeps a single pairing loop even when this is called
        // more than once.
        pairing?.cancel()
        pairing = lifecycleScope.launch {
            // The loop runs only while the activity is resumed and restarts from the top on each
            // resume. The code, secret and expiry live in fields, so a resume reuses an unexpired
            // code instead of requesting one; runPairing returns on expiry, failure or delivery.
            repeatOnLifecycle(Lifecycle.State.RESUMED) { runPairing(this) }
        }
    }
}
