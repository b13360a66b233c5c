package app.most.phone

import android.provider.Settings
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {
    @Test
    fun firstStartSignsUpAndActivatesTheOwnerSubscription() {
        val activity = launch()
        val link = TunnelAccount.ownerSubscription(activity)
        assertTrue(TunnelAccount.nativeLink(link))
        assertEquals(link, TunnelAccount.subscription(activity))
        val catalog = JSONObject(PairingStore.loadValue(activity, "subscriptions-v1"))
        assertEquals(Subscriptions.id(link), catalog.getString("active"))
        assertEquals("owner", PairingStore.loadValue(activity, "client-role"))
        assertEquals(SmFrendly.displayId(TunnelAccount.cached(activity).getString("id")), activity.tagged<TextView>("home-copy-id").text)
        assertEquals("Нужно пополнить", activity.tagged<TextView>("home-balance").text)
    }

    @Test
    fun referralOfAnotherAccountIsAcceptedOwnAndUnknownAreRefused() {
        val activity = launch()
        val other = TunnelAccount.portal(activity, "signup", JSONObject(), "").getString("referral_code")
        click(activity.tagged("settings-open"))
        activity.tagged<EditText>("referral-code").setText(other)
        click(activity.labelled("Применить"))
        waitUntil { activity.tagged<TextView>("referral-message").text == "Приглашение применено" }
        val own = TunnelAccount.cached(activity).getString("referral_code")
        assertEquals("Нельзя применить своё приглашение",
            assertThrows(IOException::class.java) { SmFrendly.attachReferral(activity, own) }.message)
        assertEquals("Приглашение не найдено",
            assertThrows(IOException::class.java) { SmFrendly.attachReferral(activity, "A".repeat(43)) }.message)
    }

    @Test
    fun youTubeAccessIsFetchedOncePerAccountAndSkippedAfterOptOut() {
        val activity = launch()
        SmFrendly.ensureTube(activity)
        assertTrue(YouTubeAccess.configuration(activity)!!.getBoolean("enabled"))
        val first = TunnelAccount.ownerSubscription(activity)
        PairingStore.saveValue(activity, "owner-subscription", TunnelAccount.portal(activity, "signup", JSONObject(), "").getString("subscription"))
        assertNull(YouTubeAccess.configuration(activity))
        click(activity.tagged("settings-open"))
        activity.tagged<CheckBox>("youtube-access").performClick()
        assertFalse(SmFrendly.tubeDefault(activity))
        SmFrendly.ensureTube(activity)
        assertNull(YouTubeAccess.configuration(activity))
        PairingStore.saveValue(activity, "owner-subscription", first)
        assertNotNull(YouTubeAccess.configuration(activity))
    }

    @Test
    fun aChangedAndroidIdRefusesTheStoredBinding() {
        launch()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0d9e8f7a6b5c4d3e")
        val restarted = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { restarted.tagged<TextView>("home-status").text == HardwareBinding.CHANGED }
        assertThrows(IOException::class.java) { TunnelAccount.portal(restarted, "account", JSONObject(), TunnelAccount.portalSubscription(restarted)) }
    }

    @Test
    fun portalRules() {
        val activity = launch()
        val site = SmFrendly.SITE
        assertTrue(TunnelAccount.nativeLink("$site/sub/" + "a_B-9".repeat(4)))
        assertFalse(TunnelAccount.nativeLink("$site/sub/" + "a".repeat(15)))
        assertFalse(TunnelAccount.nativeLink("$site/sub/" + "a".repeat(129)))
        assertFalse(TunnelAccount.nativeLink("$site/sub/" + "a".repeat(15) + "!"))
        assertFalse(TunnelAccount.nativeLink("https://elsewhere.example/sub/" + "a".repeat(20)))
        // A 4xx reply is the portal's refusal, with its message.
        val refused = assertThrows(TunnelAccount.AccountError::class.java) {
            TunnelAccount.portal(activity, "account", JSONObject(), "$site/sub/" + "z".repeat(20))
        }
        assertEquals("Подписка не найдена", refused.message)
        // A connection report goes to "account" too, but does not replace the cached cabinet.
        val cabinet = PairingStore.loadValue(activity, "portal-account")
        TunnelAccount.portal(activity, "account", JSONObject().put("smf_connection", JSONObject().put("v", 1)), TunnelAccount.subscription(activity))
        assertEquals(cabinet, PairingStore.loadValue(activity, "portal-account"))
    }
}
