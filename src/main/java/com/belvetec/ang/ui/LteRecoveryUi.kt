/*
 * Shows a modal dialog that follows LTE recovery status and then offers the working servers as
 * buttons, ordered by measured delay. Status values arrive through render, which is also replayed
 * on each resume from the view model's latest status. The dialog and its views are built lazily on
 * the first recovery status and are released by dismiss. The finished flag stops the dialog from
 * reopening after the user closes it, until an idle, checking or cancelled stage resets it.
 * Connect requests posted on the view model are consumed once and passed to the connect callback.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionOperations
import com.belvetec.ang.lte.ActiveVpnSession
import com.belvetec.ang.lte.LteAccess
import com.belvetec.ang.lte.LteStore
import com.belvetec.ang.viewmodel.MainViewModel

/**
 * LTE recovery progress and emergency server choice.
 */
class LteRecoveryUi(
  private val activity: BaseActivity,
  private val model: MainViewModel,
  private val connect: (String) -> Unit
) {
  private var dialog: AlertDialog? = null
  private var message: TextView? = null
  private var progress: ProgressBar? = null
  private var choices: LinearLayout? = null
  /**
   * Set when the user cancels or taps Done; while true, render builds no new dialog.
   */
  private var finished = false

  init {
    activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
      override fun onResume(owner: LifecycleOwner) {
        render(model.lteStatus.value ?: LteAccess.Status())
      }

      override fun onDestroy(owner: LifecycleOwner) = dismiss()
    })
    model.recoveryConnectRequest.observe(activity) { request ->
      if (request != null) {
        // Cleared before connecting, because LiveData replays its last value to a new observer,
        // which would otherwise trigger a second connect.
        model.recoveryConnectRequest.value = null
        connect(request.id)
      }
    }
  }

  fun render(state: LteAccess.Status) {
    // Showing a dialog on a finishing or destroyed activity would target a dead window.
    if (activity.isFinishing || activity.isDestroyed) {
      return
    }
    // These stages both close the dialog and clear finished, so the next recovery can show it
    // again.
    if (state.stage in setOf("idle", "checking", "cancelled")) {
      dismiss()
      finished = false
      return
    }
    if (!state.recovery) {
      dismiss()
      return
    }
    if (dialog == null && !finished) {
      val ui = Pro1Ui(activity)
      val layout = ui.column(20)
      message = ui.text(activity.getString(R.string.pro1_lte_recovery_message), 15f)
      layout.addView(message)
      ui.gap(layout, 16)
      progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
      layout.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      choices = ui.column()
      layout.addView(choices)
      dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.pro1_lte_recovery_title)
        .setView(ScrollView(activity).apply { addView(layout) })
        .setNegativeButton(android.R.string.cancel) { _, _ ->
          model.stopLteRecovery()
          finished = true
        }
        .create()
      dialog?.setCanceledOnTouchOutside(false)
      dialog?.setOnCancelListener {
        model.stopLteRecovery()
        finished = true
      }
      dialog?.show()
    }
    // With the dialog closed by the user, there is nothing left to update.
    val open = dialog ?: return
    open.setTitle(if (state.stage == "expired") R.string.pro1_lte_expired_title else R.string.pro1_lte_recovery_title)
    message?.text = text(activity, state)
    progress?.apply {
      // The bar is indeterminate only while recovering with nothing completed yet.
      isIndeterminate = state.stage == "recovering" && state.completed == 0
      // Max is at least 1, so a total of 0 gives an empty bar rather than an invalid range.
      max = state.total.coerceAtLeast(1)
      this.progress = state.completed
      visibility = if (state.stage in setOf("ready", "offline", "expired")) View.GONE else View.VISIBLE
    }
    // Expired offers no servers, and Done only closes the dialog without stopping recovery.
    if (state.stage == "expired") {
      choices?.removeAllViews()
      open.getButton(AlertDialog.BUTTON_NEGATIVE).apply {
        setText(R.string.pro1_lte_done)
        setOnClickListener {
          open.dismiss()
          finished = true
        }
      }
      return
    }
    if (state.stage == "connecting") {
      // Overriding the button's click listener replaces the dialog's automatic dismissal, so the
      // listener dismisses the dialog itself.
      open.getButton(AlertDialog.BUTTON_NEGATIVE).apply {
        setText(android.R.string.cancel)
        setOnClickListener {
          model.stopLteRecovery()
          open.dismiss()
          finished = true
        }
      }
    }
    if (state.stage !in setOf("ready", "connected", "offline")) {
      return
    }
    choices?.removeAllViews()
    // Without a current subscription, the list stays empty and both the Done button and auto-start
    // are skipped.
    val subscription = SubscriptionOperations.current() ?: return
    // Servers without a positive delay sort last via Long.MAX_VALUE; for example, delays 120, 0
    // and 80 give the order 80, 120, then the untested one.
    val ids = LteStore.idsForKeys(subscription.guid, state.workingKeys.toSet()).sortedBy { id ->
      MmkvManager.decodeServerAffiliationInfo(id)?.testDelayMillis?.takeIf { it > 0 }
        ?: Long.MAX_VALUE
    }
    val ui = Pro1Ui(activity)
    ids.forEach { id ->
      val profile = MmkvManager.decodeServerConfig(id)
      val delay = MmkvManager.decodeServerAffiliationInfo(id)?.testDelayMillis ?: 0L
      var label = profile?.remarks ?: ""
      if (delay > 0) {
        label = "$label · $delay мс"
      }
      // The tapped server goes first, and the others follow in sorted order as fallbacks.
      choices?.addView(ui.button(label, onClick = {
        model.connectRecoveryServers(listOf(id) + ids.filterNot { candidate -> candidate == id })
      }))
    }
    open.getButton(AlertDialog.BUTTON_NEGATIVE).apply {
      setText(R.string.pro1_lte_done)
      setOnClickListener {
        open.dismiss()
        finished = true
      }
    }
    // Auto-connect runs at most once per view model, only on ready with servers, and only while
    // resumed.
    if (state.stage == "ready" && ids.isNotEmpty() &&
      !model.recoveryAutoStarted &&
      activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    ) {
      // With a VPN session already active, the connection is kept, and the flag stays unset, so a
      // later render can still auto-start.
      if (ActiveVpnSession.isActive()) {
        LteAccess.preserveConnection()
        return
      }
      model.recoveryAutoStarted = true
      model.connectRecoveryServers(ids)
    }
  }

  /**
   * Clears the view references so the next render builds a fresh dialog; finished is left
   * unchanged.
   */
  fun dismiss() {
    dialog?.dismiss()
    dialog = null
    message = null
    progress = null
    choices = null
  }

  companion object {
    /**
     * Maps each stage to its message; an unknown stage yields an empty string.
     */
    fun text(context: Context, status: LteAccess.Status): String = when (status.stage) {
      "recovering" -> context.getString(
        R.string.pro1_lte_recovery_message
      ) + "\n" + context.getString(R.string.pro1_lte_progress, status.completed, status.total)
      "ready" -> if (status.alive == 0) context.getString(R.string.pro1_lte_no_working)
      else context.getString(R.string.pro1_lte_ready, status.alive, status.total)
      "expired" -> context.getString(R.string.pro1_lte_expired)
      "offline" -> context.getString(R.string.pro1_lte_offline)
      "subscription_unavailable" -> context.getString(R.string.pro1_lte_subscription_unavailable)
      "checking" -> context.getString(R.string.pro1_lte_checking)
      "validating" -> context.getString(R.string.pro1_lte_validating, status.completed, status.total, status.alive)
      "connecting" -> context.getString(R.string.pro1_lte_connecting)
      "connected" -> context.getString(R.string.pro1_lte_connected)
      "updated" -> context.getString(
        if (status.viaLte) R.string.pro1_lte_updated_reserve else R.string.pro1_lte_updated
      )
      "cancelled" -> context.getString(R.string.pro1_lte_cancelled)
      else -> ""
    }
  }
}
