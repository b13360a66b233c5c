package app.most.phone

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ServiceController

/** The host's part: the stub portal, the key store and VPN stand-ins, a device id. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnBuilderShadow::class])
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        AndroidKeyStoreStub.install()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c2a9e0b7d4c31")
        ConnectionState.set(ConnectionState.Phase.IDLE, 0, "")
    }

    /** Starts MainActivity as Android does and waits for the signed-up account. */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
        waitUntil { activity.tagged<TextView>("home-copy-id").text.startsWith("SM-0") }
    }

    fun waitUntil(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not reached")
    }

    /** A tap, with the frame UiFeedback waits for. */
    fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    fun installApp(name: String, uid: Int) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        requestedPermissions = arrayOf(android.Manifest.permission.INTERNET)
        applicationInfo = ApplicationInfo().apply {
            packageName = name
            this.uid = uid
            enabled = true
            nonLocalizedLabel = name.substringAfterLast('.')
        }
    })

    /** Tops the account up as a payer would: a portal order, then the stub's payer side. */
    fun fund(activity: MainActivity, amount: String) = pay(TunnelAccount.portal(activity, "payment",
        JSONObject().put("amount", amount), TunnelAccount.portalSubscription(activity)).getJSONObject("payment").getString("id"))

    /**
     * Gives the VPN consent MainActivity asked for, then runs each service start it made on one
     * TunnelService, as Android would.
     */
    fun runService(activity: MainActivity, service: ServiceController<TunnelService>? = null): ServiceController<TunnelService> {
        shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null) }
        var controller = service
        while (true) {
            val intent = shadowOf(activity).nextStartedService ?: return controller!!
            controller = (controller ?: Robolectric.buildService(TunnelService::class.java, intent).create())
            controller.get().onStartCommand(intent, 0, 1)
        }
    }

    companion object {
        init {
            if (System.getProperty("smfrendly.site") == null) System.setProperty("smfrendly.site", PortalStub.start())
        }

        /** The payer's side: the stub settles an order only when asked here. */
        fun pay(orderId: String, status: String = "succeeded") =
            post("/stub/pay", JSONObject().put("order_id", orderId).put("status", status))

        /** A call from outside the device: the payer's or the phone's side of the portal. */
        fun post(path: String, body: JSONObject) {
            OkHttpClient().newCall(Request.Builder().url(SmFrendly.SITE + path)
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().close()
        }
    }
}

inline fun <reified T : View> android.app.Activity.tagged(tag: String): T =
    window.decorView.findViewWithTag<T>(tag) ?: throw AssertionError("no view tagged $tag")

/** The shown view whose text is exactly this, the topmost page first. */
fun android.app.Activity.labelled(text: String): TextView {
    fun find(view: View): TextView? {
        if (!view.isShown) return null
        if (view is ViewGroup) for (index in view.childCount - 1 downTo 0) find(view.getChildAt(index))?.let { return it }
        return (view as? TextView)?.takeIf { it.text.toString() == text }
    }
    return find(window.decorView) ?: throw AssertionError("nothing shows $text")
}
