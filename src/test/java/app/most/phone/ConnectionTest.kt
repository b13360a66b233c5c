/*
 * Drives the connect switch and the hands button end to end under Robolectric, and checks what the
 * user and the portal see. Each test starts the activity with launch and may fund the account. It
 * then clicks a control and calls runService so the VPN service processes the request. waitUntil
 * polls the shared ConnectionState object until its phase settles. VpnBuilderShadow.established
 * and PortalStub expose what the service gave the VPN builder and reported to the portal.
 */
package app.most.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class ConnectionTest : AppTest() {
    @Test
    fun withAPaidDayTheSwitchConnectsAndTurnsOff() {
        val activity = launch()
        fund(activity, "10")
        val switch = activity.tagged<ConnectionSwitch>("connection-switch")
        click(switch)
        val service = runService(activity)
        waitUntil { ConnectionState.phase == ConnectionState.Phase.CONNECTED && switch.contentDescription.contains("Включено") }
        assertEquals("Руки SmFrendly. Подключено", activity.tagged<ConnectionButton>("smfrendly-hands").contentDescription)
        assertEquals("Защита включена", activity.tagged<TextView>("home-status").text)
        val builder = VpnBuilderShadow.established!!
        assertEquals(listOf(activity.packageName), builder.disallowed)
        assertEquals(listOf("0.0.0.0/0"), builder.routes)
        val link = TunnelAccount.subscription(activity)
        waitUntil { PortalStub.connections(link).isNotEmpty() }
        assertEquals(1, PortalStub.connections(link).size)
        assertTrue(PortalStub.connections(link)[0].getJSONObject("hardware").getString("platform") == "android")
        val report = ConnectionDiagnostics.report()
        assertTrue(report, report.contains("portal: allowed") && report.contains("establish: connected"))
        click(switch)
        // The second click is run through the service returned by the first run, and that must
        // bring the phase back to IDLE.
        runService(activity, service)
        waitUntil { ConnectionState.phase == ConnectionState.Phase.IDLE && switch.contentDescription.contains("Выключено") }
        assertEquals("VPN выключен", activity.tagged<TextView>("home-status").text)
    }

    @Test
    fun withAZeroBalanceTheStatusAsksForATopUp() {
        val activity = launch()
        click(activity.tagged("connection-switch"))
        runService(activity)
        waitUntil { activity.tagged<TextView>("home-status").text == "Для старта нужно не менее 5,55 ₽. Пополните баланс." }
        assertEquals(ConnectionState.Phase.IDLE, ConnectionState.phase)
    }

    @Test
    fun anOnlySelectionWhoseAppsAreGoneEndsWithTheRoutingMessage() {
        installApp("org.example.gone", 10111)
        val activity = launch()
        // The ONLY selection is saved while the package still exists and is deleted afterwards, so
        // the refusal arises at connect time and leaves steps at 0.
        AppRouting.save(activity, AppRouting.Config(AppRouting.Mode.ONLY, setOf("org.example.gone")))
        shadowOf(activity.packageManager).deletePackage("org.example.gone")
        fund(activity, "10")
        click(activity.tagged("smfrendly-hands"))
        runService(activity)
        waitUntil { ConnectionState.phase == ConnectionState.Phase.IDLE && ConnectionState.steps == 0 && ConnectionState.message.isNotEmpty() }
        assertEquals("Выбранные приложения удалены. Измените выбор на странице «Связь».", activity.tagged<TextView>("home-status").text)
    }

    /**
     * NATIVE graphics mode makes Robolectric render real pixels, which the alpha checks below
     * need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun bothHandsAreDrawnOpaque() {
        val hands = ConnectionButton(app).apply { layout(0, 0, 600, 556) }
        val bitmap = Bitmap.createBitmap(600, 556, Bitmap.Config.ARGB_8888)
        hands.draw(Canvas(bitmap))
        // Inside the right palm, then inside the left palm, at mdpi (scale 1.12) with the hands apart.
        assertEquals(255, Color.alpha(bitmap.getPixel(473, 239)))
        assertEquals(255, Color.alpha(bitmap.getPixel(115, 262)))
    }
}
