/*
 * Checks the smaller home-screen flows: copying the shown ID, the tariff table, topping up,
 * picking a server and the compact layout. Tests reach views through the tagged and labelled
 * helpers and compare them with what TunnelAccount has cached or stored. The top-up test follows a
 * payment from the wallet page to the started PaymentActivity intent. It then has PortalStub
 * credit the order and reads the refreshed balance.
 */
package app.most.phone

import android.app.Activity
import android.content.ClipboardManager
import android.view.View
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {
    @Test
    fun copyIdPutsTheShownIdOnTheClipboard() {
        val activity = launch()
        val id = activity.tagged<TextView>("home-copy-id")
        click(id)
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(id.text.toString(), clip.getItemAt(0).text.toString())
    }

    @Test
    fun tariffPageShowsOneRowPerCabinetTariff() {
        val activity = launch()
        click(activity.tagged("home-balance"))
        click(activity.labelled("Тарифы"))
        waitUntil { activity.window.decorView.findViewWithTag<View>("monthly-tariff-grid") != null }
        val grid = activity.tagged<TableLayout>("monthly-tariff-grid")
        val monthly = TunnelAccount.cached(activity).getJSONArray("monthly")
        // The grid has one header row plus one TableRow per entry of the cached monthly array, and
        // row 1 holds the first tariff with its price in decimal-comma form.
        assertEquals(1 + monthly.length(), grid.childCount)
        val first = grid.getChildAt(1) as TableRow
        assertEquals("1", (first.getChildAt(0) as TextView).text)
        assertEquals("168,81", (first.getChildAt(1) as TextView).text)
    }

    @Test
    fun topUpRefusesAnEmptyAmountThenPaysThroughTheCheckout() {
        val activity = launch()
        click(activity.tagged("home-balance"))
        click(activity.labelled("Пополнить"))
        assertEquals("Укажите сумму пополнения больше нуля", activity.tagged<TextView>("wallet-message").text)
        // An empty amount is refused before any checkout is started.
        assertNull(shadowOf(activity).peekNextStartedActivity())
        activity.tagged<EditText>("wallet-amount").setText("100")
        click(activity.labelled("Пополнить"))
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PaymentActivity::class.java.name, started.intent.component!!.className)
        assertTrue(PaymentActivity.checkout(started.intent.getStringExtra("url")!!))
        // The payment is tied to the portal subscription passed as account_scope, and pay credits
        // that order in PortalStub before the result comes back.
        assertEquals(TunnelAccount.portalSubscription(activity), started.intent.getStringExtra("account_scope"))
        pay(started.intent.getStringExtra("order_id")!!)
        // The result is RESULT_CANCELED, yet the wallet must still show 100,00 ₽, so the balance
        // comes from what the portal credited and not from the result code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        waitUntil { activity.tagged<TextView>("wallet-balance").text == "100,00 ₽" }
        assertTrue(activity.tagged<TextView>("home-balance").text.startsWith("Хватит до "))
    }

    @Test
    fun choosingAServerStoresIt() {
        val activity = launch()
        click(activity.tagged("choose-route"))
        click(activity.labelled("Нидерланды"))
        assertEquals("nl-1", TunnelAccount.selected(activity))
        assertEquals("Сервер: Нидерланды", activity.tagged<TextView>("choose-route").text)
        // Picking a server closes the page, so no page is left current.
        assertNull(PageScreen.current(activity))
    }

    @Test
    fun aShortWindowHidesWhatCompactModeHides() {
        // Qualifiers set here apply to activities created afterwards. A 500dp height selects the
        // compact layout, with 150dp hands and the price reason hidden; a 900dp height gives the
        // full layout with 240dp hands.
        RuntimeEnvironment.setQualifiers("w360dp-h500dp")
        val short = launch()
        click(short.tagged("home-balance"))
        assertEquals(View.GONE, short.tagged<TextView>("price-reason").visibility)
        assertEquals(short.dp(150), short.tagged<View>("smfrendly-hands").height)
        RuntimeEnvironment.setQualifiers("w360dp-h900dp")
        val tall = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The new activity lays out later, so its height is read only once it is non-zero.
        waitUntil { tall.tagged<View>("smfrendly-hands").height > 0 }
        assertEquals(tall.dp(240), tall.tagged<View>("smfrendly-hands").height)
        click(tall.tagged("home-balance"))
        assertEquals(View.VISIBLE, tall.tagged<TextView>("price-reason").visibility)
    }
}
