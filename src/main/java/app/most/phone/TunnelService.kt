package app.most.phone

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Opens the VPN interface once the portal has allowed the day. The tunnel engine that would carry
 * the packets to the H2 server is not part of this code.
 */
class TunnelService : VpnService() {
    /** One thread: a stop and the start after it (a reconnect) run in the order they came. */
    private val worker = Executors.newSingleThreadExecutor()
    private val notices = ConnectionNotices()
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) worker.execute { stop() } else worker.execute { start() }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        worker.execute { stop() }
    }

    override fun onDestroy() {
        worker.execute { stop() }
        worker.shutdown()
        super.onDestroy()
    }

    private fun start() {
        if (tunnel != null) return
        ConnectionState.set(ConnectionState.Phase.CONNECTING, 1, "Подключаю H2…")
        ConnectionDiagnostics.record("start", "requested")
        runCatching { SmFrendly.ensureTube(this) }
        try {
            TunnelAccount.portal(this, "connect", JSONObject().put("server", TunnelAccount.selected(this)), TunnelAccount.subscription(this))
        } catch (error: Exception) {
            ConnectionDiagnostics.record("portal", if (error is TunnelAccount.AccountError) "refused" else "unreachable")
            return idle(error.message ?: "Портал SmFrendly недоступен")
        }
        ConnectionDiagnostics.record("portal", "allowed")
        ConnectionState.set(ConnectionState.Phase.CONNECTING, 2, "Открываю туннель…")
        val builder = Builder().setSession("SmFrendly")
            .addAddress(ADDRESS, 32).addRoute("0.0.0.0", 0).addDnsServer(DNS)
        try {
            AppRouting.apply(this, builder)
        } catch (error: Exception) {
            ConnectionDiagnostics.record("routing", "invalid")
            return idle(error.message ?: "Не удалось применить выбор приложений")
        }
        ConnectionDiagnostics.record("routing", "applied")
        tunnel = builder.establish() ?: run {
            ConnectionDiagnostics.record("establish", "refused")
            return idle("Android не разрешил VPN")
        }
        ConnectionDiagnostics.record("establish", "connected")
        ConnectionState.set(ConnectionState.Phase.CONNECTED, 3, "Защита включена")
        notices.observe(this, ConnectionState.phase, ConnectionState.at, ConnectionState.generation)
    }

    private fun stop() {
        val open = tunnel ?: return
        ConnectionState.set(ConnectionState.Phase.DISCONNECTING, 0, "Отключаю…")
        runCatching { open.close() }
        tunnel = null
        ConnectionDiagnostics.record("stop", "closed")
        idle("VPN выключен")
        stopSelf()
    }

    private fun idle(message: String) = ConnectionState.set(ConnectionState.Phase.IDLE, 0, message)

    companion object {
        const val STOP = "app.most.phone.STOP"
        /** The interface's own address and the resolver inside the tunnel, both private to it. */
        private const val ADDRESS = "172.19.0.1"
        private const val DNS = "172.19.0.2"
    }
}
