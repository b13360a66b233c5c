/*
 * Shows a QR code that lets a phone take part in account recovery, then polls until that phone
 * hands over a recovery code. Construction puts a status line and a QR holder at the top of the
 * page body and starts a session on a background thread. Each network result is posted back to a
 * main-thread handler, which updates the views and schedules the next poll. When the page is
 * dismissed, pending callbacks are cleared and the worker shuts down, and every posted block first
 * checks the closed flag.
 */
package app.most.phone

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class RecoveryHandoffPanel(
    private val activity: Activity,
    private val page: PageScreen,
    body: LinearLayout,
    private val receive: (JSONObject, JSONObject) -> Unit,
) {
    /**
     * Main-thread handler that carries every view update and every poll reschedule, so clearing
     * its callbacks on dismiss stops the polling loop.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Single background thread, so the start call and each claim run one at a time and never on
     * the main thread.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val status = TextView(activity).apply {
        text = "Готовлю QR для восстановления с телефона…"
        textSize = 14f
        setTextColor(H2Style.muted)
        tag = "recovery-handoff-status"
    }
    private val qr = LinearLayout(activity).apply {
        gravity = Gravity.CENTER
        tag = "recovery-handoff-qr"
    }
    /**
     * Set only after the session starts successfully; poll returns early while it is null.
     */
    private var session: JSONObject? = null
    /**
     * Set on dismiss; each posted block checks it before touching views, because a worker result
     * can arrive after the page has closed.
     */
    private var closed = false

    init {
        body.addView(status, 0)
        body.addView(qr, 1)
        page.setOnDismissListener {
            closed = true
            handler.removeCallbacksAndMessages(null)
            worker.shutdown()
        }
        worker.execute {
            try {
                val started = RecoveryHandoff.start("Lumenway · ${Build.MODEL}")
                val url = started.getString("url")
                // Rejects any url other than the fixed recovery address ending in the returned
                // session id, and the failure is shown through the catch branch's unavailable
                // message.
                require(url == "https://lumenway.example/smf/recover/${started.getString("session")}")
                handler.post {
                    if (closed) return@post
                    session = started
                    // 240 dp in pixels; for example, 480 px at density 2.0.
                    val size = (240 * activity.resources.displayMetrics.density).toInt()
                    qr.addView(CodeCard.QrCode(activity, url), LinearLayout.LayoutParams(size, size))
                    status.text = "Сканируйте QR телефоном. На сайте вставьте сохранённый код или выберите его QR-изображение."
                    handler.postDelayed({ poll() }, 1800)
                }
            } catch (e: Exception) {
                handler.post {
                    if (closed) return@post
                    status.text = "QR пока недоступен. Можно вставить код ниже или открыть этот экран ещё раз."
                }
            }
        }
    }

    private fun poll() {
        // Ends the loop once the page is dismissed or no longer showing.
        if (closed || !page.isShowing) return
        val pending = session ?: return
        worker.execute {
            try {
                val claimed = RecoveryHandoff.claim(pending)
                handler.post {
                    if (closed) return@post
                    // In the claiming phase, the recovery object and the original session go to
                    // the callback and polling slows to 4000 ms; any other phase retries after
                    // 1800 ms.
                    if (claimed.optString("phase") == "claiming") {
                        status.text = "Код получен. Восстанавливаю доступ…"
                        receive(claimed.getJSONObject("recovery"), pending)
                        handler.postDelayed({ poll() }, 4000)
                    } else handler.postDelayed({ poll() }, 1800)
                }
            } catch (e: Exception) {
                handler.post {
                    if (closed) return@post
                    // A failed claim does not end the loop: it shows the exception message and
                    // retries after 4000 ms.
                    status.text = e.message
                    handler.postDelayed({ poll() }, 4000)
                }
            }
        }
    }
}
