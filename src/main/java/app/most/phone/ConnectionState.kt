package app.most.phone

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/** The tunnel's state as TunnelService reports it; listeners hear every change on the main thread. */
object ConnectionState {
    enum class Phase { IDLE, CONNECTING, CONNECTED, DISCONNECTING }

    @Volatile var phase = Phase.IDLE
        private set
    /** 0 idle, 1 starting, 2 the portal allowed the day, 3 the tunnel is up. */
    @Volatile var steps = 0
        private set
    @Volatile var message = ""
        private set
    /** Epoch seconds of the last CONNECTED. */
    @Volatile var at = 0L
        private set
    /** Grows by one with each CONNECTED. */
    @Volatile var generation = 0L
        private set
    private val listeners = CopyOnWriteArrayList<Runnable>()

    @Synchronized
    fun set(phase: Phase, steps: Int, message: String) {
        this.phase = phase
        this.steps = steps
        this.message = message
        if (phase == Phase.CONNECTED) {
            at = System.currentTimeMillis() / 1000
            generation += 1
        }
        Handler(Looper.getMainLooper()).post { listeners.forEach(Runnable::run) }
    }

    fun addListener(listener: Runnable) = listeners.add(listener)
    fun removeListener(listener: Runnable) = listeners.remove(listener)
}
