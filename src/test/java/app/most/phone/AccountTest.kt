package app.most.phone

import org.json.JSONObject
import org.junit.Assert.assertEquals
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
        assertTrue(activity.tagged<android.widget.TextView>("home-balance").text.startsWith("Нужно пополнить"))
    }
}
