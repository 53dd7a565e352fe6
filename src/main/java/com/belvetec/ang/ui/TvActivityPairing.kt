/*
 * Runs the TV pairing flow on a TvActivity: it reuses a still-valid pairing code or requests a new
 * one, shows it as text and as a QR image, then polls the server until approval, expiry, failure
 * or leaving page 2. The secret, code, expiry and delivered URL are TvActivity properties, so a
 * later run reuses an unexpired code.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.subscription.ServiceSubscription
import com.belvetec.ang.tv.TvPairApi
import com.belvetec.ang.util.QRCodeDecoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

suspend fun TvActivity.runPairing(scope: CoroutineScope) {
    // Если кода нет или он истёк — получаем новый у сервера.
    if (deviceSecret == null || System.currentTimeMillis() >= expiresAt) {
        try {
            val response = TvPairApi.call("start")
            deviceSecret = response.getString("device_secret")
            pairingCode = response.getString("code")
            // expires_in is in seconds, so 600 gives an expiry 600000 ms from now.
            expiresAt = System.currentTimeMillis() + response.getLong("expires_in") * 1000
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not shown as a connection error.
            throw e
        } catch (e: Exception) {
            pairCode?.text = "Нет связи"
            pairStatus?.text = "Проверьте интернет и нажмите «Получить новый код»"
            return
        }
    }
    // Groups of four characters, so "ABCD1234" shows as "ABCD – 1234".
    pairCode?.text = pairingCode?.chunked(4)?.joinToString(" – ")
    qr?.setImageBitmap(QRCodeDecoder.createQRCode("https://portal.example/tv?code=" + pairingCode, 384))

    while (scope.isActive && page == 2) {
        val left = (expiresAt - System.currentTimeMillis()) / 1000
        if (left <= 0) {
            pairStatus?.text = "Код истёк. Получите новый"
            return
        }
        // Formats minutes and padded seconds, so 125 seconds left shows "2:05".
        pairStatus?.text = "Код действует ${left / 60}:${(left % 60).toString().padStart(2, '0')}"
        try {
            val response = TvPairApi.call("poll", JSONObject().put("device_secret", deviceSecret))
            if (response.optString("status") == "approved") {
                deliveredUrl = ServiceSubscription.normalize(response.getString("subscription_url"))
                // A null normalized URL keeps the loop polling.
                if (deliveredUrl != null) {
                    pairStatus?.text = "Подписка получена"
                    if (canEdit()) accept(requireNotNull(deliveredUrl))
                    else status.text = "Подписка получена. Отключите VPN и вернитесь в этот раздел"
                    return
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: TvPairApi.Failure) {
            // HTTP 410 ends the loop as an expired code; other failures show their message and
            // keep polling.
            if (e.status == 410) { pairStatus?.text = "Код истёк. Получите новый"; return }
            pairStatus?.text = e.message
        } catch (e: Exception) {
            pairStatus?.text = "Нет связи. Повторяем…"
        }
        // Waits four seconds between polls.
        delay(4000)
    }
}
