/*
 * Checks the app-routing page: choosing which installed apps go through the VPN, saving that
 * choice and applying it to a running connection. installApp registers packages before launch.
 * AppRouting.load shows what was persisted, as distinct from the draft the page holds.
 */
package app.most.phone

import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RoutingTest : AppTest() {
    private fun MainActivity.openRouting() = click(tagged("app-routing-open"))

    @Test
    fun onlyWithTwoAppsIsSavedShownAndAppliedOnReconnect() {
        installApp("org.example.chat", 10101)
        installApp("org.example.video", 10102)
        val activity = launch()
        fund(activity, "10")
        click(activity.tagged("connection-switch"))
        val service = runService(activity)
        waitUntil { ConnectionState.phase == ConnectionState.Phase.CONNECTED }
        activity.openRouting()
        click(activity.labelled("Выбранные через VPN"))
        activity.labelled("chat").performClick()
        activity.labelled("video").performClick()
        click(activity.labelled("Сохранить"))
        assertNull(PageScreen.current(activity))
        assertEquals("Выбранные через VPN\nВыбрано 2 приложения", activity.tagged<TextView>("app-routing-open").text)
        // Running the existing service again reconnects with the saved choice, and the builder's
        // allowed list then holds exactly the two packages in this order.
        runService(activity, service)
        waitUntil { ConnectionState.phase == ConnectionState.Phase.CONNECTED && VpnBuilderShadow.established!!.allowed.isNotEmpty() }
        assertEquals(listOf("org.example.chat", "org.example.video"), VpnBuilderShadow.established!!.allowed)
    }

    @Test
    fun anEmptyOnlySelectionIsRefusedAndKeepsThePage() {
        installApp("org.example.chat", 10101)
        val activity = launch()
        activity.openRouting()
        click(activity.labelled("Выбранные через VPN"))
        // Nothing is ticked, so the ONLY choice has no app to allow.
        click(activity.labelled("Сохранить"))
        assertEquals("Выберите хотя бы одно установленное приложение", activity.tagged<TextView>("app-routing-message").text)
        assertNotNull(PageScreen.current(activity))
        assertEquals(AppRouting.Mode.ALL, AppRouting.load(activity).mode)
    }

    @Test
    fun closingWithoutSavingKeepsTheDraftForTheNextOpening() {
        installApp("org.example.chat", 10101)
        val activity = launch()
        activity.openRouting()
        click(activity.labelled("Все через VPN, кроме выбранных"))
        activity.labelled("chat").performClick()
        // Back without saving closes the page but keeps the draft. On reopening, chat is still
        // ticked and counted, while the stored mode stays ALL.
        activity.onBackPressed()
        assertNull(PageScreen.current(activity))
        activity.openRouting()
        assertTrue(activity.labelled("chat").let { it is CheckBox && it.isChecked })
        activity.labelled("выбрано 1 в обход VPN")
        assertEquals(AppRouting.Mode.ALL, AppRouting.load(activity).mode)
    }
}
