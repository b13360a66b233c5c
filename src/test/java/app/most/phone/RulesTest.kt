/*
 * Checks the rules behind the screens and jobs: status text, balance forecast, money and ID
 * formatting, recovery codes, checkout URLs, routing card wording, connection notices and request
 * signing. Most calls take plain strings or JSONObjects and return text, so expected values are
 * written literally.
 */
package app.most.phone

import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, one group per part of the app. */
class RulesTest : AppTest() {
    @Test
    fun statusTextTurnsTheTrialRefusalIntoATopUpPrompt() {
        // The amount 12.5 from the trial refusal becomes 12,5, with a decimal comma and no added
        // zero, inside the top-up prompt.
        assertEquals("Для старта нужно не менее 12,5 ₽. Пополните баланс.", AppText.status("Для дня с трафиком нужно 12.5 ₽."))
        assertEquals("H2·VPN готов", AppText.status("H2 Tunnel готов"))
        assertEquals("H2·VPN", AppText.status("H2·VPN"))
    }

    @Test
    fun forecastCountsWholeDaysAtTheMaximumPrice() {
        val now = 1_767_225_600L // 2026-01-01 00:00 UTC, 03:00 in UTC+3
        fun cabinet(balance: String, paid: Boolean) = JSONObject().put("tunnel", JSONObject()
            .put("available_balance", balance).put("daily_price", "50").put("maximum_daily_price", "100").put("today_paid", paid))
        // Only the maximum price counts: 250 at 100 a day covers two whole days. An unpaid today
        // therefore ends on 03.01, and a paid today one day later. A negative balance asks for a
        // top-up, and a missing tunnel object shows a dash.
        assertEquals("Хватит до 03.01.2026", BalanceForecast.text(cabinet("250", false), now))
        assertEquals("Хватит до 04.01.2026", BalanceForecast.text(cabinet("250", true), now))
        assertEquals("Нужно пополнить", BalanceForecast.text(cabinet("-5", false), now))
        assertEquals("Хватит до —", BalanceForecast.text(JSONObject(), now))
    }

    @Test
    fun moneyAndIdsAreShownAsTheAppWrites() {
        // 5.559 gives 5,55, so extra digits are cut, not rounded; 12 gains two zeros, and text
        // that is not a number passes through.
        assertEquals("5,55", SmFrendly.money("5.559"))
        assertEquals("12,00", SmFrendly.money("12"))
        assertEquals("abc", SmFrendly.money("abc"))
        // The part after H2- is upper-cased and left-padded with zeros to 16 characters.
        assertEquals("SM-0000000000000ABC", SmFrendly.displayId("H2-abc"))
        assertEquals("SM-…", SmFrendly.displayId(""))
    }

    @Test
    fun recoveryCodesCarryTheDeviceOnlyWhenItIsValid() {
        val link = SmFrendly.SITE + "/sub/" + "k".repeat(24)
        val withDevice = SmFrendly.recovery(link, "secret", "0123456789abcdef0123456789abcdef")
        // A leading space and line breaks every 7 characters are ignored when parsing.
        assertEquals(link to "secret", SmFrendly.parseRecovery(" " + withDevice.chunked(7).joinToString("\n")))
        assertEquals("0123456789abcdef0123456789abcdef", SmFrendly.recoveryDevice(withDevice))
        // Only a lower-case 32-digit hex device ID is carried, so the upper-case one yields an
        // empty device. A link on another host and a code of 2045 characters after SMF- both
        // throw.
        assertEquals("", SmFrendly.recoveryDevice(SmFrendly.recovery(link, "secret", "0123456789ABCDEF0123456789ABCDEF")))
        assertThrows(IllegalArgumentException::class.java) { SmFrendly.recovery("https://elsewhere.example/sub/" + "k".repeat(24), "secret") }
        assertThrows(IllegalArgumentException::class.java) { SmFrendly.parseRecovery("SMF-" + "A".repeat(2045)) }
    }

    @Test
    fun checkoutAcceptsOnlyTheYooMoneyAndYooKassaHostsOverHttps() {
        assertTrue(PaymentActivity.checkout("https://yoomoney.ru/checkout/payments/v2/contract?orderId=1"))
        // An explicit :443 passes, but http, a host with a longer suffix, user info and port 8443
        // are refused.
        assertTrue(PaymentActivity.checkout("https://pay.yookassa.ru:443/x"))
        assertFalse(PaymentActivity.checkout("http://yoomoney.ru/x"))
        assertFalse(PaymentActivity.checkout("https://yoomoney.ru.example/x"))
        assertFalse(PaymentActivity.checkout("https://user@yoomoney.ru/x"))
        assertFalse(PaymentActivity.checkout("https://yoomoney.ru:8443/x"))
    }

    @Test
    fun routingCardNamesTheAppCountInRussian() {
        (1..22).forEach { installApp("org.example.app$it", 10200 + it) }
        fun card(count: Int, mode: AppRouting.Mode) = AppRouting.Config(mode, (1..count).map { "org.example.app$it" }.toSet(),
            (1..count).map { "org.example.app$it" }.toSet()).cardSummary(app)
        // Russian plurals: 1 and 21 take приложение, 2 takes приложения, and 5 and 11 take
        // приложений. EXCEPT adds the bypass wording, and ALL gives no summary.
        assertEquals("Выбрано 1 приложение", card(1, AppRouting.Mode.ONLY))
        assertEquals("Выбрано 2 приложения", card(2, AppRouting.Mode.ONLY))
        assertEquals("Выбрано 5 приложений", card(5, AppRouting.Mode.ONLY))
        assertEquals("Выбрано 11 приложений", card(11, AppRouting.Mode.ONLY))
        assertEquals("Выбрано 21 приложение в ОБХОД VPN", card(21, AppRouting.Mode.EXCEPT))
        assertEquals("", card(3, AppRouting.Mode.ALL))
        assertThrows(AppRouting.InvalidSelection::class.java) {
            AppRouting.validate(app, AppRouting.Config(AppRouting.Mode.ONLY, setOf("org.example.missing")))
        }
    }

    @Test
    fun connectionNoticesAreSentOncePerConnectionAndRetriedUntilRefused() {
        val notices = ConnectionNotices()
        assertNull(notices.next(false, "1:10", "fi", 10))
        assertEquals("fi", notices.next(true, "1:10", "fi", 10)!!.getString("server"))
        // The same connection key 1:10 yields a notice only once, and nothing is produced while
        // disconnected.
        assertNull(notices.next(true, "1:10", "fi", 11))
        val pauses = mutableListOf<Long>()
        assertFalse(ConnectionNotices.deliver(JSONObject(), { throw IOException("offline") }, { pauses += it }))
        // An IOException is retried after pauses of 2, 5 and 15 seconds before deliver gives up.
        // An AccountError stops after one call, and success needs smf_connection_accepted true.
        assertEquals(listOf(2_000L, 5_000L, 15_000L), pauses)
        var calls = 0
        assertFalse(ConnectionNotices.deliver(JSONObject(), { calls++; throw TunnelAccount.AccountError("refused") }, {}))
        assertEquals(1, calls)
        assertTrue(ConnectionNotices.deliver(JSONObject(), { JSONObject().put("smf_connection_accepted", true) }, {}))
    }

    @Test
    fun signedRequestsAreDigestedCanonically() {
        // Keys come out sorted, 1.0 is written as 1, the newline is escaped and JSON null is kept.
        assertEquals("""{"a":[1,"x\n"],"b":{"c":null,"d":true}}""",
            HardwareBinding.canonical(JSONObject().put("b", JSONObject().put("d", true).put("c", JSONObject.NULL)).put("a", org.json.JSONArray().put(1.0).put("x\n"))))
        val body = HardwareBinding.sign(app, JSONObject().put("amount", "10"), "portal/payment")
        val proof = body.getJSONObject("smf_device")
        assertEquals("portal/payment", proof.getString("operation"))
        // sign adds an smf_device proof naming the operation; here the test expects the android-id
        // level and a connection-event count of 1.
        assertEquals(1, body.getInt("smf_connection_events"))
        assertEquals("android-id", proof.getString("level"))
    }
}
