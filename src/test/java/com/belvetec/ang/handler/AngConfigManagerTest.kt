/*
 * Tests AngConfigManager sharing stored servers to the clipboard and as a QR code. It also covers
 * importing a base64 subscription body while keeping the selection across updates, importing a
 * shared subscription link once the user confirms it on HomeActivity, and how ClientPreferences
 * reads, bounds and tracks values. All state lives in MmkvManager and ClientPreferences, so each
 * test reads its results back through their decode and read calls.
 */
package com.belvetec.ang.handler

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.CoreTestKit.app
import com.belvetec.ang.CoreTestKit.await
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.dto.SubscriptionResponse
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.subscription.ServiceSubscription
import com.belvetec.ang.ui.HomeActivity
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer
import stubs.SubscriptionStub
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AngConfigManagerTest {
    /**
     * Returns the text of the first item of the primary clip, and throws if nothing was copied.
     */
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
    private fun names(subId: String) = MmkvManager.decodeServerList(subId).map { MmkvManager.decodeServerConfig(it)!!.remarks }

    @Test
    fun aServerIsSharedAsItsLinkItsQrCodeAndItsWholeConfig() {
        val link = "vless://uuid-1@srv.example:8443?type=ws&security=tls&sni=cdn.example&path=%2Fws#Main"
        val guid = MmkvManager.encodeServerConfig("", VlessFmt.parse(link)!!)
        val custom = MmkvManager.encodeServerConfig("", ProfileItem(remarks = "Json"))
        // 0 marks success for the single-server share calls.
        assertEquals(0, AngConfigManager.share2Clipboard(app, guid))
        // The links are compared as parsed items, not strings, so the parameter order in the
        // copied link does not matter.
        assertEquals(VlessFmt.parse(link), VlessFmt.parse(clip()))
        assertNotNull(AngConfigManager.share2QRCode(guid))
        // The full-content share copies the built JSON config, whose first outbound holds the
        // VLESS address.
        assertEquals(0, AngConfigManager.shareFullContent2Clipboard(app, guid))
        val outbound = JsonParser.parseString(clip()).asJsonObject["outbounds"].asJsonArray[0].asJsonObject
        assertEquals("srv.example", outbound["settings"].asJsonObject["vnext"].asJsonArray[0].asJsonObject["address"].asString)
        // A JSON server has no link: the batch copies the others, a single one is refused.
        assertEquals(1, AngConfigManager.shareNonCustomConfigsToClipboard(app, listOf(guid, custom)))
        assertEquals(-1, AngConfigManager.share2Clipboard(app, custom))
    }

    @Test
    fun aMixedBase64BodyImportsInOrderAndKeepsTheChosenServerAcrossUpdates() {
        val item = SubscriptionItem("PRO1VPN", "https://${ServiceSubscription.HOST}/code12345")
        MmkvManager.encodeSubscription("sub", item)
        // Joins the lines with "\n", base64-encodes the body, and passes it with the other two
        // response fields null.
        fun import(vararg lines: String) = AngConfigManager.acceptResponse(SubscriptionCache("sub", item),
            SubscriptionResponse(Base64.getEncoder().encodeToString(lines.joinToString("\n").toByteArray()), null, null))
        val vmess = "vmess://" + Base64.getEncoder().encodeToString("""{"v":"2","ps":"VM","add":"a.example","port":"443","id":"u"}""".toByteArray())
        val trojan = "trojan://pw@b.example:443#TR"
        val ss = "ss://" + Base64.getEncoder().encodeToString("aes-256-gcm:pw".toByteArray()) + "@c.example:8388#SS"
        // A server marked for TV stays off the phone build's list; the TV build keeps it.
        val tv = "vless://id@d.example:443#Frankfurt TV"
        // Of the five lines, "not a link" is skipped, and on a phone build so is the TV server,
        // giving 3; a TV build gives 4.
        assertEquals(if (BuildConfig.IS_TV) 4 else 3, import(vmess, trojan, tv, ss, "not a link").configCount)
        assertEquals(listOf("VM", "TR") + (if (BuildConfig.IS_TV) listOf("Frankfurt TV") else emptyList()) + "SS", names("sub"))
        // After the first import, the first server, VM, is selected.
        assertEquals("VM", MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!.remarks)
        // Selects TR, then updates with a body that drops VM and lists TR second.
        MmkvManager.setSelectServer(MmkvManager.decodeServerList("sub")[1])
        assertEquals(2, import(ss, trojan).configCount)
        // After that update, the selection still points at the server named TR.
        assertEquals("TR", MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!.remarks)
    }

    @Test
    fun aSharedSubscriptionLinkIsImportedAfterConfirmation() {
        val stub = SubscriptionStub().serve("code12345", "vless://id@a.example:443#One")
        stub.install(StubServer()).start().use {
            // Sharing the backup host's link into HomeActivity opens a confirmation dialog, and
            // its positive button starts the import.
            Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "https://${ServiceSubscription.BACKUP_HOST}/code12345")).setup()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Polls until the current subscription's servers are just "One".
            await { SubscriptionOperations.current()?.let { names(it.guid) } == listOf("One") }
        }
    }

    @Test
    fun settingsRoundTripThroughClientPreferences() {
        ClientPreferences.set("pref_socks_port", "900")
        ClientPreferences.set("pref_speed_enabled", false)
        // "900" lies below the minimum 1024, so the value is clamped to 1024 rather than falling
        // back to 10808.
        assertEquals(1024, ClientPreferences.number("pref_socks_port", 10808, 1024, 65534))
        assertEquals(false, ClientPreferences.bool("pref_speed_enabled", true))
        // An unset key gives its default.
        assertEquals("auto", ClientPreferences.string("pro1_theme", "auto"))
        val before = ClientPreferences.restartToken()
        ClientPreferences.set("pro1_theme", "green")
        // The restart token embeds the theme value, so switching it from "auto" to "green" changes
        // only that part of the token.
        assertEquals(before.replaceFirst("auto", "green"), ClientPreferences.restartToken())
    }
}
