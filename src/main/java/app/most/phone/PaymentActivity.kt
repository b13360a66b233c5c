/*
 * Shows a payment checkout in one of two modes. On a phone it loads a checkout URL in a WebView
 * that only loads HTTPS pages itself, passes other schemes to outside apps as browsable intents,
 * and closes when the return page is reached. On a television it shows TvPaymentScreen instead and
 * polls the account portal for the order's status on a single worker thread, posting each result
 * back to the main thread. The tvActive, tvChecking and tvTerminal flags control polling: onResume
 * starts it, onPause stops it, and any final outcome ends it for good. Both modes check the URL
 * with checkout before using it.
 */
package app.most.phone

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Arrays
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

class PaymentActivity : Activity() {
    private lateinit var browser: WebView
    private lateinit var status: TextView
    private lateinit var tvScreen: TvPaymentScreen
    private var tvOrder = ""
    private var tvScope = ""
    private lateinit var tvWorker: ExecutorService
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only by a main-frame load error and never cleared, so the error text stays even after
     * later pages finish.
     */
    private var failed = false
    private var tvActive = false
    /**
     * True while a status request is in flight, so a manual check and a scheduled poll cannot
     * overlap; it is cleared in the posted callback.
     */
    private var tvChecking = false
    /**
     * Once true, checkTvPayment returns at once, so no further requests or polls happen.
     */
    private var tvTerminal = false
    /**
     * One shared Runnable instance, so removeCallbacks can cancel whichever poll is pending.
     */
    private val tvPoll = Runnable { checkTvPayment() }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // The TV branch returns early, so browser stays uninitialized there; that is why onDestroy
        // checks it with isInitialized.
        if (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) return showTvPayment()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(H2Style.bg) }
        Button(this).apply { text = "Вернуться в SmFrendly"; isAllCaps = false; H2Style.button(this, true)
            root.addView(this, LinearLayout.LayoutParams(-1, -2)); onAction { finish() }
        }
        status = TextView(this).apply { setTextColor(H2Style.white); setPadding(16, 8, 16, 8)
            text = "Оплата через ЮKassa · зачисление проверится автоматически"
            root.addView(this)
        }
        intent.getStringExtra("fee_notice").orEmpty().takeIf { it.isNotEmpty() }?.let { notice ->
            root.addView(TextView(this).apply { text = notice; setTextColor(H2Style.white); setPadding(16, 8, 16, 8) })
        }
        browser = WebView(this)
        // Height 0 with weight 1 lets the page fill the space left under the button and text
        // lines.
        root.addView(browser, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        browser.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(browser, false)
        browser.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Navigation inside frames is left to the WebView.
                if (!request.isForMainFrame) return false
                val target = request.url; val scheme = target.scheme
                // The return page is never loaded; reaching it just closes the activity.
                if ("https" == scheme && "shop.example" == target.host && "/payment/return" == target.path) { finish(); return true }
                if ("https" == scheme) return false
                // Plain http without a user gesture is dropped silently. With a gesture it falls
                // through, and the http check below rejects it, so the error text is shown.
                if (!request.hasGesture() && "http" == scheme) return true
                return try {
                    val intent = if ("intent" == scheme) Intent.parseUri(target.toString(), Intent.URI_INTENT_SCHEME)
                    else Intent(Intent.ACTION_VIEW, target)
                    // Clearing component and selector means the intent can only resolve through
                    // its data and the BROWSABLE category, not through an explicitly named target.
                    intent.component = null; intent.selector = null
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    // An intent with no data, or with a file, content, javascript, data or http
                    // scheme, throws here and ends in the catch block.
                    if (intent.data == null || Arrays.asList("file", "content", "javascript", "data", "http").contains(intent.data!!.scheme))
                        throw IllegalArgumentException()
                    startActivity(intent); true
                } catch (_: Exception) {
                    status.text = "Не удалось открыть приложение банка. Выберите другой способ оплаты."; true
                }
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) { failed = true; status.text = "Страница оплаты недоступна. Вернитесь в SmFrendly и повторите открытие этого платежа." }
            }
            override fun onPageFinished(view: WebView, url: String) {
                // onPageFinished also runs after a load error, so the failed check keeps the error
                // message visible.
                if (!failed) status.text = "После оплаты вернитесь в SmFrendly: приложение проверит зачисление."
            }
        }
        val url = intent.getStringExtra("url").orEmpty()
        // An invalid URL is never loaded, so the WebView stays blank.
        if (!checkout(url)) status.text = "Некорректная ссылка платёжного сервиса" else browser.loadUrl(url)
    }

    private fun showTvPayment() {
        val url = intent.getStringExtra("url").orEmpty()
        val checkoutValid = checkout(url)
        tvOrder = intent.getStringExtra("order_id").orEmpty()
        tvScope = intent.getStringExtra("account_scope").orEmpty()
        // An invalid URL is passed as null. The last callback cancels any pending poll and checks
        // at once, which serves as the manual check.
        tvScreen = TvPaymentScreen(
            this,
            url.takeIf { checkoutValid },
            intent.getStringExtra("amount").orEmpty(),
            { finish() },
            { handler.removeCallbacks(tvPoll); checkTvPayment() }
        ).also { screen ->
            screen.cancelRequest = { confirmCancelRequest() }
        }
        tvScreen.showFeeNotice(intent.getStringExtra("fee_notice").orEmpty())
        // status now points at the screen's own TextView, so code shared with phone mode writes to
        // the TV layout.
        status = tvScreen.status
        setContentView(tvScreen)
        // If any input is missing, polling never starts and tvWorker is never created.
        // checkTvPayment returns before reaching it because tvTerminal is true.
        tvTerminal = !checkoutValid || tvOrder.isEmpty() || tvScope.isEmpty()
        if (!checkoutValid) status.text = "Некорректная ссылка платёжного сервиса"
        else if (tvTerminal) status.text = "После оплаты вернитесь в SmFrendly для проверки баланса."
        tvScreen.checkButton.isEnabled = !tvTerminal
        if (!tvTerminal) tvWorker = Executors.newSingleThreadExecutor()
    }

    private fun checkTvPayment() {
        if (!tvActive || tvTerminal || tvChecking) return
        // If the account subscription no longer matches the one the order was made for, polling
        // stops.
        if (tvScope != TunnelAccount.portalSubscription(this)) {
            stopTvPayment("Аккаунт изменился. Откройте пополнение заново."); return
        }
        tvChecking = true
        tvScreen.checkButton.isEnabled = false
        status.text = "Проверяю оплату…"
        val appContext = applicationContext
        tvWorker.execute {
            val result = try {
                // The result is non-null only when the returned payment's id matches this order.
                // Network or parse errors become null and are retried.
                TunnelAccount.portal(appContext, "payment-status", JSONObject().put("order_id", tvOrder), tvScope)
                    .optJSONObject("payment")?.takeIf { it.optString("id") == tvOrder }
            } catch (_: Exception) { null }
            handler.post {
                tvChecking = false
                // tvChecking is cleared before this early return, so the next onResume can check
                // again.
                if (!tvActive || isFinishing || isDestroyed) return@post
                // The scope is checked again because the account may have changed while the
                // request was running.
                if (tvScope != TunnelAccount.portalSubscription(this)) {
                    stopTvPayment("Аккаунт изменился. Откройте пополнение заново."); return@post
                }
                when {
                    result?.optBoolean("credited") == true -> {
                        tvTerminal = true; setResult(RESULT_OK); finish()
                    }
                    result?.optString("status") in listOf("canceled", "failed") ->
                        stopTvPayment("Платёж отменён. Вернитесь и создайте новый.")
                    result?.optString("status") == "attention" ->
                        stopTvPayment("Платёж на проверке. Вернитесь в SmFrendly для проверки баланса.")
                    else -> {
                        // For example, a null result shows the retry text, "succeeded" without
                        // credit shows the awaiting-credit text, and "pending" shows the waiting
                        // text. Each case schedules another poll after 5000 ms.
                        status.text = when {
                            result == null -> "Не удалось проверить статус. Повторю автоматически."
                            result.optString("status") == "succeeded" -> "Оплата получена. Ожидаю зачисление…"
                            else -> "Ожидаю оплату · проверяю автоматически"
                        }
                        tvScreen.checkButton.isEnabled = true
                        handler.postDelayed(tvPoll, 5000)
                    }
                }
            }
        }
    }

    private fun confirmCancelRequest() {
        val dialog = AppAssist.DialogBuilder(this)
            .setTitle("Отменить заявку?")
            .setMessage("Закрыть заявку в приложении и вернуться к созданию новой? Это не отмена платежа. Уже отправленный платёж не отменяется.")
            .setNegativeButton("Продолжить ожидание", null)
            .setPositiveButton("Отменить заявку") { _, _ ->
                tvActive = false; tvTerminal = true; handler.removeCallbacks(tvPoll)
                // The caller gets the order and scope back with a cancel_request flag, so it can
                // close that request.
                setResult(RESULT_CANCELED, Intent().putExtra("cancel_request", true)
                    .putExtra("order_id", tvOrder).putExtra("account_scope", tvScope))
                finish()
            }
            .create()
        dialog.setOnShowListener {
            // Remote keys go to the focus guard, and focus starts on "continue waiting", so a
            // stray confirm press does not cancel.
            val guard = TvFocusGuard(dialog.window!!.decorView)
            dialog.setOnKeyListener { _, _, event -> guard.consumeRepairKey(event!!) }
            TvFocusGuard.focusAction(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        }
        dialog.show()
    }

    private fun stopTvPayment(message: String) {
        // Hides the QR code, disables checking, and moves focus to the view tagged payment-back so
        // the remote can leave.
        tvTerminal = true; handler.removeCallbacks(tvPoll); tvScreen.hideQr()
        tvScreen.checkButton.isEnabled = false; status.text = message
        findViewById<View>(android.R.id.content).findViewWithTag<View>("payment-back").requestFocus()
    }

    /**
     * Runs only in TV mode, where tvScreen exists. Each resume triggers an immediate check.
     */
    override fun onResume() { super.onResume(); if (::tvScreen.isInitialized) { tvActive = true; checkTvPayment() } }

    /**
     * The TV screen handles remote keys first; anything it does not consume goes to the default
     * handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        (::tvScreen.isInitialized && tvScreen.handleRemoteKey(event)) || super.dispatchKeyEvent(event)
    /**
     * A result that arrives after pause is dropped by the tvActive check in the posted callback.
     */
    override fun onPause() { tvActive = false; handler.removeCallbacks(tvPoll); super.onPause() }

    override fun onDestroy() {
        // Removing all callbacks also drops result posts not yet run, and shutdownNow interrupts a
        // request in progress.
        tvActive = false; handler.removeCallbacksAndMessages(null); if (::tvWorker.isInitialized) tvWorker.shutdownNow()
        if (::browser.isInitialized) { browser.stopLoading(); browser.destroy() }
        super.onDestroy()
    }

    companion object {
        // Accepts only HTTPS YooMoney/YooKassa hosts on the default port, without user info.
        @JvmStatic fun checkout(value: String): Boolean = try {
            val uri = Uri.parse(value); val host = uri.host
            "https" == uri.scheme && host != null && uri.userInfo == null && (uri.port == -1 || uri.port == 443) &&
                (host == "yoomoney.ru" || host.endsWith(".yoomoney.ru") || host == "yookassa.ru" || host.endsWith(".yookassa.ru"))
        } catch (_: Exception) { false }
    }
}
