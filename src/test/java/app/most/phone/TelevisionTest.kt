/*
 * Runs the app with the television qualifier and checks remote-control behaviour: focus when a
 * page opens and closes, the D-pad order of the home screen, and the QR payment screen. key sends
 * only a key-down event through the activity. tvPayment starts a top-up of 50 and builds
 * PaymentActivity from the captured intent itself, because Robolectric records started activities
 * without launching them.
 */
package app.most.phone

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "television")
class TelevisionTest : AppTest() {
    private fun key(activity: Activity, code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    private fun focused(activity: Activity): View? = activity.window.decorView.findFocus()

    @Test
    fun aPageTakesFocusInTheViewportAndGivesItBackOnBack() {
        val activity = launch()
        val settings = activity.tagged<Button>("settings-open")
        settings.requestFocus()
        click(settings)
        val page = PageScreen.current(activity)!!
        // Pages are attached inside the viewport's host, and their first item takes focus.
        assertSame(AppViewport.host(activity), page.root().parent)
        assertEquals("Фоновая работа", (page.root().findFocus() as TextView).text)
        activity.onBackPressed()
        assertNull(PageScreen.current(activity))
        assertTrue(settings.isFocused)
    }

    @Test
    fun dpadDownWalksTheHomeCycleAndAKeyWithNothingUsableFocusedOnlyRepairs() {
        val activity = launch()
        val cycle = listOf("home-copy-id", "home-balance", "support-shortcut", "settings-open", "smfrendly-hands",
            "reconnect-now", "choose-route", "app-routing-open", "connection-switch", "home-copy-id")
        var view = activity.tagged<View>(cycle.first())
        cycle.drop(1).forEach { tag ->
            view = view.focusSearch(View.FOCUS_DOWN)
            // The tag may sit on the focused view or on its parent, and the last step wraps back
            // to home-copy-id.
            assertEquals(tag, view.tag ?: (view.parent as View).tag)
        }
        // With a page open, focus left on the home behind it is nothing usable: a key only repairs it.
        click(activity.tagged("settings-open"))
        activity.tagged<View>("app-routing-open").requestFocus()
        // The first key is consumed only to move focus into the page. Once focus is usable, the
        // viewport no longer handles the same key.
        assertTrue(key(activity, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("Фоновая работа", (focused(activity) as TextView).text)
        val viewport = activity.tagged<AppViewport>("smfrendly-tv-viewport")
        assertFalse(viewport.handleRemoteKey(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)))
    }

    private fun tvPayment(): Pair<String, Activity> {
        val main = launch()
        click(main.tagged("home-balance"))
        main.tagged<EditText>("wallet-amount").setText("50")
        click(main.labelled("Пополнить"))
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
        // The tests wait for this waiting-and-polling status before crediting or cancelling the
        // order.
        waitUntil { payment.tagged<TextView>("payment-status").text == "Ожидаю оплату · проверяю автоматически" }
        return intent.getStringExtra("order_id")!! to payment
    }

    @Test
    fun theTvPaymentFinishesOnceTheStubCreditsTheOrder() {
        val (order, payment) = tvPayment()
        payment.tagged<View>("payment-qr")
        pay(order)
        waitUntil { payment.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(payment).resultCode)
    }

    @Test
    fun aCanceledTvPaymentStopsWithItsMessage() {
        val (order, payment) = tvPayment()
        pay(order, "canceled")
        waitUntil { payment.tagged<TextView>("payment-status").text == "Платёж отменён. Вернитесь и создайте новый." }
        // After cancelling, the QR is hidden and checking is disabled, while the activity stays
        // open to show the message.
        assertEquals(View.INVISIBLE, payment.tagged<View>("payment-qr").visibility)
        assertFalse(payment.tagged<Button>("payment-check").isEnabled)
        assertFalse(payment.isFinishing)
    }
}
