/*
 * Covers moving an account to another installation with a recovery code: showing the code and its
 * QR, pasting it, refusing bad input and a QR handoff from another phone. secondInstallation
 * builds a code from the first launch's owner subscription, recovery code and device ID. It then
 * wipes the pairing store and launches again as a new device. assertMoved checks the outcome in
 * TunnelAccount, PairingStore and the portal.
 */
package app.most.phone

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RecoveryTest : AppTest() {
    /** The owner's recovery code, then a new installation on a fresh device store. */
    private fun secondInstallation(): Pair<String, MainActivity> {
        val first = launch()
        val cabinet = TunnelAccount.cached(first)
        val code = SmFrendly.recovery(TunnelAccount.ownerSubscription(first), cabinet.getString("recovery_code"), cabinet.getString("device_id"))
        // Clearing the pairing preferences makes the next launch start as a new installation,
        // while the portal still knows the old account.
        app.getSharedPreferences("pairing", 0).edit().clear().commit()
        return code to launch()
    }

    private fun MainActivity.openRestore() {
        click(tagged("settings-open"))
        click(labelled("Восстановить доступ"))
    }

    private fun restoreClosed(activity: MainActivity) = activity.window.decorView.findViewWithTag<View>("recovery-code") == null

    private fun assertMoved(activity: MainActivity, code: String) {
        val (oldLink, _) = SmFrendly.parseRecovery(code)
        val link = TunnelAccount.ownerSubscription(activity)
        // A restore issues a new owner link, and the portal must reject the old one, which the
        // last check confirms.
        assertNotEquals(oldLink, link)
        assertEquals(link, TunnelAccount.subscription(activity))
        // The active entry of the stored subscriptions-v1 JSON must name the new link's ID.
        assertEquals(Subscriptions.id(link), JSONObject(PairingStore.loadValue(activity, "subscriptions-v1")).getString("active"))
        assertEquals("owner", PairingStore.loadValue(activity, "client-role"))
        assertThrows(TunnelAccount.AccountError::class.java) { TunnelAccount.portal(activity, "account", JSONObject(), oldLink) }
    }

    @Test
    fun theCodePageShowsTheOwnerCodeWithItsQr() {
        val activity = launch()
        click(activity.tagged("settings-open"))
        click(activity.labelled("Код восстановления"))
        activity.tagged<CodeCard.QrCode>("payload-qr")
        val card = activity.window.decorView.findViewWithTag<View>("payload-qr").parent as ViewGroup
        val text = (0 until card.childCount).map { card.getChildAt(it) }.filterIsInstance<TextView>()
            .first { it.text.startsWith("SMF-") }.text.lines().first()
        val cabinet = TunnelAccount.cached(activity)
        assertEquals(TunnelAccount.ownerSubscription(activity) to cabinet.getString("recovery_code"), SmFrendly.parseRecovery(text))
        assertEquals(cabinet.getString("device_id"), SmFrendly.recoveryDevice(text))
    }

    @Test
    fun aSecondInstallationMovesTheAccountByCode() {
        val (code, activity) = secondInstallation()
        val ownId = activity.tagged<TextView>("home-copy-id").text
        activity.openRestore()
        // Splitting the code into 40-character lines checks that pasted line breaks are ignored.
        activity.tagged<EditText>("recovery-code").setText(code.chunked(40).joinToString("\n"))
        click(activity.labelled("Продолжить"))
        // Continue only shows a confirmation; the account moves after Restore is pressed.
        waitUntil { PageScreen.current(activity)?.root()?.findViewWithTag<TextView>("recovery-confirm-message") != null }
        click(activity.labelled("Восстановить"))
        waitUntil { restoreClosed(activity) && activity.tagged<TextView>("home-copy-id").text != ownId }
        assertMoved(activity, code)
    }

    @Test
    fun aDamagedCodeIsRefused() {
        val activity = launch()
        activity.openRestore()
        activity.tagged<EditText>("recovery-code").setText("SMF-" + "%%%")
        click(activity.labelled("Продолжить"))
        // A code with the SMF- prefix but unreadable content is reported as damaged. Text without
        // the prefix asks for the full code. Both messages are checked right after the click,
        // without waiting.
        assertEquals("Код восстановления повреждён", activity.tagged<TextView>("recovery-message").text)
        activity.tagged<EditText>("recovery-code").setText("не код")
        click(activity.labelled("Продолжить"))
        assertEquals("Вставьте полный код восстановления SmFrendly", activity.tagged<TextView>("recovery-message").text)
    }

    @Test
    fun aPhoneScanningTheQrRestoresAccess() {
        val (code, activity) = secondInstallation()
        activity.openRestore()
        // The handoff QR appears once the page has opened a session with PortalStub, and the
        // submit request below must carry that session ID.
        waitUntil { activity.tagged<ViewGroup>("recovery-handoff-qr").childCount == 1 }
        val session = PortalStub.lastSession()
        post("/smf/handoff/submit", JSONObject().put("session", session).put("recovery", code))
        waitUntil { restoreClosed(activity) }
        assertMoved(activity, code)
        // The acknowledged session is kept under smf-recovery-ack.
        assertTrue(PairingStore.loadValue(activity, "smf-recovery-ack").contains(session))
    }

    @Test
    fun aQrForAnotherPageFallsBackToTheCode() {
        val activity = launch()
        val page = PortalStub.recoverPage
        PortalStub.recoverPage = "${SmFrendly.SITE}/smf/recover/"
        // PortalStub is shared state, so the original recover page is restored even if the wait
        // fails; otherwise later tests would see the changed page.
        try {
            activity.openRestore()
            waitUntil { activity.tagged<TextView>("recovery-handoff-status").text.startsWith("QR пока недоступен") }
        } finally {
            PortalStub.recoverPage = page
        }
        assertEquals(0, activity.tagged<ViewGroup>("recovery-handoff-qr").childCount)
    }
}
