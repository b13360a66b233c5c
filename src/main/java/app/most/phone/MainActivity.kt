/*
 * Builds the main screen in code: a frame holding the connection page and the wallet page, with a
 * two-button bar that shows one page at a time, wrapped in AppViewport on TV devices. The
 * connection controls save the wish in PairingStore and start or stop TunnelService; render
 * redraws the switch, the big button and the status line from ConnectionState whenever its
 * listener fires. Portal calls (signup, account, payment, referral, recovery) run on one worker
 * thread through background and return to the UI with runOnUiThread. Dialogs are PageScreens built
 * on demand. onCreate must build both pages before render or show, which write their lateinit
 * views.
 */
package app.most.phone

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/** The start: the connection page and the wallet page, switched by a bottom bar. */
class MainActivity : Activity() {
    /**
     * Assigned in home(); show writes the chosen server's name into it.
     */
    var subscriptionsButton: Button? = null
    /**
     * A single thread runs portal calls one after another in the order they were queued; onDestroy
     * shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Positions in pages match positions in navigation and the index that showPage takes.
     */
    private val pages = ArrayList<MainActivityPage>()
    private val navigation = ArrayList<Button>()
    private lateinit var hands: ConnectionButton
    private lateinit var switch: ConnectionSwitch
    private lateinit var status: TextView
    private lateinit var copyId: TextView
    private lateinit var homeBalance: TextView
    private lateinit var routingCard: Button
    private lateinit var walletBalance: TextView
    private lateinit var walletForecast: TextView
    private lateinit var reason: TextView
    private lateinit var amount: EditText
    private lateinit var walletMessage: TextView
    private var viewport: AppViewport? = null
    private var walletCompact = false
    /**
     * One Runnable instance is kept, so removeListener in onDestroy removes exactly what onCreate
     * added.
     */
    private val stateListener = Runnable { render() }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(H2Style.bg) }
        val frame = FrameLayout(this)
        // Height 0 with weight 1 lets the page frame fill all the space above the bottom bar.
        root.addView(frame, LinearLayout.LayoutParams(-1, 0, 1f))
        pages += home()
        pages += wallet()
        pages.forEach { frame.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        val bar = LinearLayout(this)
        listOf("Связь", "Кошелёк").forEachIndexed { index, label ->
            navigation += Button(this).apply { text = label; onAction { showPage(index) } }
                .also { bar.addView(it, LinearLayout.LayoutParams(0, dp(52), 1f)) }
        }
        root.addView(bar, LinearLayout.LayoutParams(-1, -2))
        showPage(0)
        // The device type is read from the uiMode type bits; only a television gets the
        // AppViewport wrapper.
        if (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) {
            viewport = AppViewport(this).also { it.content.addView(root); setContentView(it) }
            AppViewport.bindHome(root)
        } else setContentView(root)
        ConnectionState.addListener(stateListener)
        render()
        // The cached account is shown at once, so the screen is filled before the portal answers.
        show(TunnelAccount.cached(this))
        refreshRouting()
        // Order matters: the hardware check, then signup when no owner subscription is stored,
        // then the account load. The first exception skips the remaining steps and its message
        // lands on the status line.
        background {
            HardwareBinding.check(this)
            if (TunnelAccount.ownerSubscription(this).isEmpty()) signup()
            loadAccount()
        }
    }

    override fun onDestroy() {
        ConnectionState.removeListener(stateListener)
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * viewport is non-null only on TV, so elsewhere every key goes straight to the default
     * handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        viewport?.handleRemoteKey(event) == true || super.dispatchKeyEvent(event)

    @Deprecated("Activity API")
    override fun onBackPressed() {
        // Back closes the topmost PageScreen if one is open; otherwise the activity handles it as
        // usual.
        PageScreen.current(this)?.dismiss() ?: super.onBackPressed()
    }

    @Deprecated("Activity API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The balance is reloaded after the payment screen returns, whatever its result.
        if (requestCode == PAYMENT) background { loadAccount() }
        // Consent granted starts the tunnel; a refusal only re-renders, so the switch falls back
        // to the current state.
        if (requestCode == CONSENT) if (resultCode == RESULT_OK) startService(Intent(this, TunnelService::class.java)) else render()
    }

    fun dp(value: Int): Int = H2Style.dp(this, value)

    fun compactConnection(compact: Boolean) {
        // The connection button is 240 dp tall normally and 150 dp in compact mode.
        hands.layoutParams.height = dp(if (compact) 150 else 240)
    }

    fun compactWallet(compact: Boolean) {
        walletCompact = compact
        // The compact flag also drops the price-reason column from the tariff table built later.
        reason.visibility = if (compact) View.GONE else View.VISIBLE
    }

    /**
     * Page index 0; building it assigns the lateinit views used by render and show.
     */
    private fun home() = MainActivityPage(this, 0).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(8))
        val top = LinearLayout(context)
        copyId = text("SM-…", 15f).apply { tag = "home-copy-id"; isClickable = true; onAction { copyId() } }
        homeBalance = text("", 13f).apply { tag = "home-balance"; isClickable = true; onAction { showPage(1) } }
        top.addView(copyId, LinearLayout.LayoutParams(0, -2, 1f))
        top.addView(homeBalance, LinearLayout.LayoutParams(0, -2, 1f))
        top.addView(LinearLayout(context).apply {
            tag = "support-shortcut"
            addView(button("Поддержка") { open("${SmFrendly.SITE}/smf/support") })
        })
        addView(top)
        addView(button("Настройки") { showSettings() }.apply { tag = "settings-open" })
        // The button toggles on the current phase: IDLE connects, and any other phase, CONNECTING
        // included, disconnects.
        hands = ConnectionButton(context).apply { onAction { if (ConnectionState.phase == ConnectionState.Phase.IDLE) connect() else disconnect() } }
        addView(hands, LinearLayout.LayoutParams(-1, dp(240)))
        addView(button("Переподключить") { reconnect() }.apply { tag = "reconnect-now" })
        subscriptionsButton = button("") { showServers() }.apply { tag = "choose-route" }.also { addView(it) }
        routingCard = button("") { showRouting() }.apply { tag = "app-routing-open" }.also { addView(it) }
        switch = ConnectionSwitch(context).apply { change = { on -> if (on) connect() else disconnect() } }
        addView(switch, LinearLayout.LayoutParams(-1, dp(56)))
        status = text("", 13f).apply { tag = "home-status" }.also { addView(it) }
    }

    private fun wallet() = MainActivityPage(this, 1).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(8))
        walletBalance = text("", 28f).apply { tag = "wallet-balance" }.also { addView(it) }
        walletForecast = text("", 14f).apply { tag = "wallet-forecast" }.also { addView(it) }
        addView(text(SmFrendly.TARIFF, 14f))
        reason = text(SmFrendly.PRICE_REASON, 12f).apply { tag = "price-reason"; setTextColor(H2Style.muted) }.also { addView(it) }
        addView(button("Тарифы") { showTariffs() })
        amount = EditText(context).apply {
            H2Style.input(this); hint = "Сумма, ₽"; tag = "wallet-amount"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }.also { addView(it) }
        addView(button("Пополнить", true) { topUp() })
        walletMessage = text("", 13f).apply { tag = "wallet-message" }.also { addView(it) }
    }

    /**
     * For example, index 1 shows the wallet page, hides the home page and styles only the second
     * bar button as selected.
     */
    private fun showPage(index: Int) {
        pages.forEachIndexed { at, page -> page.visibility = if (at == index) View.VISIBLE else View.GONE }
        navigation.forEachIndexed { at, button -> H2Style.button(button, selected = at == index, navigation = true) }
    }

    private fun text(value: String, size: Float) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(H2Style.white)
    }

    private fun button(label: String, primary: Boolean = false, action: () -> Unit) = Button(this).apply {
        text = label
        H2Style.button(this, primary)
        onAction(action)
    }

    private fun page(title: String): PageScreen = PageScreen.Builder(this).setTitle(title).setNegativeButton("Закрыть", null).create()

    private fun vertical() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    /** Runs work off the main thread; a failure's message goes to failed (the status line by default). */
    private fun background(failed: (String) -> Unit = { status.text = AppText.status(it) }, work: () -> Unit) {
        worker.execute {
            try {
                work()
            } catch (error: Exception) {
                // The failure callback is posted to the UI thread; work that succeeds must post
                // its own UI changes.
                runOnUiThread { failed(error.message ?: "Портал SmFrendly недоступен") }
            }
        }
    }

    private fun signup() {
        val key = RecoveryInstall.secret()
        // The key is kept before the portal sees it, so an answer lost on the way cannot orphan it.
        PairingStore.saveValues(this, mapOf("owner-key" to key, "h2-signup-key" to key))
        // Signup is sent with an empty subscription scope, since no subscription exists yet.
        val reply = TunnelAccount.portal(this, "signup", JSONObject(), "")
        // A reply without "subscription" throws, so activation is skipped and background reports
        // the error.
        PairingStore.saveValue(this, "owner-subscription", reply.getString("subscription"))
        SmFrendly.activate(this)
    }

    private fun loadAccount() {
        // The account is requested in the portal subscription's scope.
        val cabinet = TunnelAccount.portal(this, "account", JSONObject(), TunnelAccount.portalSubscription(this))
        runOnUiThread { show(cabinet) }
    }

    private fun show(cabinet: JSONObject) {
        copyId.text = SmFrendly.displayId(cabinet.optString("id"))
        val forecast = BalanceForecast.text(cabinet)
        homeBalance.text = forecast
        walletForecast.text = forecast
        // A missing wallet or balance shows as the formatted "0" followed by ₽.
        walletBalance.text = SmFrendly.money(cabinet.optJSONObject("wallet")?.optString("balance").orEmpty().ifEmpty { "0" }) + " ₽"
        val selected = TunnelAccount.selected(this)
        // A saved server id that is not in the list shows as "автоматически".
        val server = servers(cabinet).firstOrNull { it.optString("id") == selected }
        subscriptionsButton?.text = "Сервер: " + (server?.optString("name") ?: "автоматически")
    }

    /**
     * A missing "servers" array gives an empty list, and entries that are not objects are dropped.
     */
    private fun servers(cabinet: JSONObject): List<JSONObject> = cabinet.optJSONArray("servers")
        ?.let { list -> (0 until list.length()).mapNotNull { list.optJSONObject(it) } }.orEmpty()

    private fun render() {
        val phase = ConnectionState.phase
        val connecting = phase == ConnectionState.Phase.CONNECTING
        val connected = phase == ConnectionState.Phase.CONNECTED
        // The switch reads on while connecting or connected, and gets a third flag set while
        // connecting or disconnecting.
        switch.state(connecting || connected, connected, connecting || phase == ConnectionState.Phase.DISCONNECTING)
        val description = when (phase) {
            ConnectionState.Phase.IDLE -> "Отключено"
            ConnectionState.Phase.CONNECTING -> "Подключение"
            ConnectionState.Phase.CONNECTED -> "Подключено"
            ConnectionState.Phase.DISCONNECTING -> "Отключение"
        }
        // steps runs from 0 to 3 as ConnectionState documents, with the animation flag set only
        // while connecting.
        hands.state(ConnectionState.steps, H2Style.accent, connecting, description)
        status.text = AppText.status(ConnectionState.message)
    }

    private fun connect() {
        try {
            // The wish is saved before anything starts; if saving throws IOException, the error is
            // shown and no consent or service start follows.
            PairingStore.desired(this, true)
        } catch (error: IOException) {
            status.text = AppText.status(error.message.orEmpty())
            return render()
        }
        // prepare returns a consent intent when the user has not yet allowed this VPN, and null
        // when it is already allowed.
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, CONSENT) else startService(Intent(this, TunnelService::class.java))
    }

    private fun disconnect() {
        // A failure to save the wish is ignored, so the stop command is still sent.
        runCatching { PairingStore.desired(this, false) }
        startService(Intent(this, TunnelService::class.java).setAction(TunnelService.STOP))
    }

    private fun reconnect() {
        // The stop intent is sent before connect, so the service gets STOP first and then the
        // start.
        startService(Intent(this, TunnelService::class.java).setAction(TunnelService.STOP))
        connect()
    }

    private fun copyId() {
        // The copied text is what the label shows, so it is the "SM-…" placeholder until an
        // account has loaded.
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("SmFrendly ID", copyId.text))
        Toast.makeText(this, "ID скопирован", Toast.LENGTH_SHORT).show()
    }

    private fun open(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(this, url, Toast.LENGTH_LONG).show()
        }
    }

    private fun showServers() {
        val box = vertical()
        val page = page("Сервер")
        val selected = TunnelAccount.selected(this)
        // The list comes from the cached account; it is not fetched again here.
        servers(TunnelAccount.cached(this)).forEach { server ->
            val id = server.optString("id")
            box.addView(Button(this).apply {
                text = server.optString("name", id)
                H2Style.button(this, selected = id == selected)
                onAction {
                    // Saves the choice, closes the page and redraws from the cache, so the server
                    // button shows the new name.
                    TunnelAccount.selected(this@MainActivity, id)
                    page.dismiss()
                    show(TunnelAccount.cached(this@MainActivity))
                }
            })
        }
        page.setView(box)
        page.show()
    }

    private fun refreshRouting() {
        val config = AppRouting.load(this)
        // Empty parts are dropped, so the card never starts or ends with a blank line.
        routingCard.text = listOf(config.title(), config.cardSummary(this)).filter { it.isNotEmpty() }.joinToString("\n")
    }

    private fun showRouting() {
        val panel = vertical().apply { tag = "app-routing-panel" }
        val page = page("Приложения через VPN")
        // Edits go to a draft; only "Сохранить" writes the real routing config.
        var config = AppRouting.loadDraft(this)
        val message = text("", 13f).apply { tag = "app-routing-message"; setTextColor(H2Style.amber) }
        // The local config changes even when saving the draft fails, and the failure's text goes
        // to the message line.
        fun keep(next: AppRouting.Config) {
            config = next
            try {
                AppRouting.saveDraft(this, next)
            } catch (error: IOException) {
                message.text = error.message
            }
        }
        fun fill() {
            panel.removeAllViews()
            AppRouting.Mode.values().forEach { mode ->
                panel.addView(Button(this).apply {
                    text = AppRouting.Config(mode).title()
                    H2Style.button(this, selected = mode == config.mode)
                    // fill rebuilds the whole panel, so the selected mode's styling and the app
                    // list follow the new mode.
                    onAction { keep(config.copy(mode = mode)); fill() }
                })
            }
            val summary = text(config.summary(this), 13f).apply { setTextColor(H2Style.muted) }
            panel.addView(summary)
            // ALL routes every app, so no app list is shown.
            if (config.mode != AppRouting.Mode.ALL) AppRouting.applications(this).forEach { app ->
                panel.addView(CheckBox(this).apply {
                    text = app.label
                    setTextColor(H2Style.white)
                    // An app is checked when any one of its packages is in the current selection.
                    isChecked = app.packages.any { it in config.selected() }
                    setOnCheckedChangeListener { _, on ->
                        val chosen = if (on) config.selected() + app.packages else config.selected() - app.packages
                        // In ONLY mode the choice is the included set; in the other list mode it
                        // is the excluded set.
                        keep(if (config.mode == AppRouting.Mode.ONLY) config.copy(included = chosen) else config.copy(excluded = chosen))
                        summary.text = config.summary(this@MainActivity)
                    }
                })
            }
            panel.addView(message)
            panel.addView(button("Сохранить", true) {
                try {
                    AppRouting.save(this, config)
                } catch (error: IOException) {
                    message.text = error.message
                    // A failed save keeps the page open with the error shown.
                    return@button
                }
                page.dismiss()
                refreshRouting()
                // A running tunnel only takes the new routing when it is built again.
                if (ConnectionState.phase != ConnectionState.Phase.IDLE) reconnect()
            })
        }
        fill()
        page.setView(panel)
        page.show()
    }

    private fun showTariffs() {
        val layout = vertical()
        // The holder starts with the loading text, which is later replaced either by the table or
        // by an error text.
        val holder = Ref.ObjectRef<View>()
        holder.element = text("Загружаю тарифы…", 14f).also { layout.addView(it) }
        val screen = page("Тарифы")
        screen.setView(layout)
        screen.show()
        val configuration = resources.configuration
        // 600 dp or wider counts as wide and places the table and the reason side by side.
        val wide = configuration.screenWidthDp >= 600
        // The screen size bucket is read from the masked size bits; large or above gets the bigger
        // title.
        val large = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
        // Read on the main thread before the work is queued, so the worker uses a fixed value.
        val compact = walletCompact
        val wideFlag = Ref.BooleanRef()
        // On failure, the error text replaces the loading text in the same TextView.
        background({ (holder.element as TextView).text = it }) {
            val cabinet = TunnelAccount.portal(this, "account", JSONObject(), TunnelAccount.portalSubscription(this))
            // The configuration values captured above travel with the fresh cabinet to the UI
            // thread.
            runOnUiThread(MainActivityTariffs(compact, this, cabinet, wide, wideFlag, screen, holder, layout, large, SmFrendly.TARIFF, IDLE_NOTE))
        }
    }

    private fun topUp() {
        // A decimal comma is accepted, so "12,50" becomes "12.50".
        val value = amount.text.toString().trim().replace(',', '.')
        // Text that does not parse counts as zero; for example "abc", "0" and "-5" are all
        // rejected before any request.
        if ((value.toBigDecimalOrNull()?.signum() ?: 0) <= 0) {
            walletMessage.text = "Укажите сумму пополнения больше нуля"
            return
        }
        walletMessage.text = "Создаю платёж…"
        // The scope is read once, so the payment request and PaymentActivity use the same account.
        val scope = TunnelAccount.portalSubscription(this)
        background({ walletMessage.text = it }) {
            // A reply without a "payment" object, or without its url or id, throws, and the error
            // goes to the wallet message.
            val reply = TunnelAccount.portal(this, "payment", JSONObject().put("amount", value), scope)
            val order = reply.getJSONObject("payment")
            runOnUiThread {
                walletMessage.text = ""
                startActivityForResult(Intent(this, PaymentActivity::class.java)
                    .putExtra("url", order.getString("url"))
                    .putExtra("order_id", order.getString("id"))
                    .putExtra("amount", SmFrendly.money(order.optString("amount", value)) + " ₽")
                    .putExtra("fee_notice", reply.optString("fee_notice"))
                    .putExtra("account_scope", scope), PAYMENT)
            }
        }
    }

    private fun showSettings() {
        val box = vertical()
        box.addView(button("Фоновая работа") { BackgroundSettings.show(this, Runnable { ConnectionDiagnostics.show(this) }) })
        box.addView(button("Обновления") { showAbout() })
        box.addView(button("Код восстановления") { showRecoveryCode() })
        box.addView(button("Восстановить доступ") { showRestore() })
        box.addView(CheckBox(this).apply {
            text = "YouTube через SmFrendly"
            tag = "youtube-access"
            setTextColor(H2Style.white)
            isChecked = SmFrendly.tubeDefault(this@MainActivity)
            setOnCheckedChangeListener { _, on ->
                SmFrendly.tubeChoice(this@MainActivity, on)
                // Turning the option on also runs ensureTube on the worker, and its failures are
                // ignored.
                if (on) worker.execute { runCatching { SmFrendly.ensureTube(this@MainActivity) } }
            }
        })
        val referral = EditText(this).apply { H2Style.input(this); hint = "Код приглашения"; tag = "referral-code" }
        val referralMessage = text("", 13f).apply { tag = "referral-message" }
        box.addView(referral)
        box.addView(button("Применить") {
            val code = referral.text.toString().trim()
            // The code is trimmed; attachReferral's IllegalArgumentException is rethrown as an
            // IOException with a format hint, which background shows.
            background({ referralMessage.text = it }) {
                try {
                    SmFrendly.attachReferral(this, code)
                } catch (_: IllegalArgumentException) {
                    throw IOException("Код приглашения — 43 буквы, цифры, - или _")
                }
                runOnUiThread { referralMessage.text = "Приглашение применено" }
            }
        })
        box.addView(referralMessage)
        page("Настройки").apply { setView(box); show() }
    }

    private fun showAbout() {
        val body = vertical()
        val page = page("Обновления")
        page.setView(body)
        page.show()
        // The updates panel fills the page body after the page is shown.
        AboutUpdatesPanel(this, body).bind(page) {}
    }

    private fun showRecoveryCode() {
        val page = page("Код восстановления")
        val cabinet = TunnelAccount.cached(this)
        try {
            // When SmFrendly.recovery throws IllegalArgumentException, the page shows a note that
            // the code appears once the account has loaded.
            val code = SmFrendly.recovery(TunnelAccount.ownerSubscription(this), cabinet.optString("recovery_code"), cabinet.optString("device_id"))
            page.setView(CodeCard(this, code, "Код возвращает доступ к аккаунту на новом устройстве.",
                "Сохраните код в надёжном месте и никому его не показывайте."))
        } catch (_: IllegalArgumentException) {
            page.setView(text("Код появится, когда загрузится аккаунт.", 14f))
        }
        page.show()
    }

    private fun showRestore() {
        val body = vertical()
        val page = page("Восстановить доступ")
        page.setView(body)
        val message = text("", 13f).apply { tag = "recovery-message"; setTextColor(H2Style.amber) }
        // A handoff from the panel moves the installation on the worker, then closes the page and
        // reloads the account.
        RecoveryHandoffPanel(this, page, body) { recovery, session ->
            background({ message.text = it }) {
                RecoveryInstall.move(this, recovery.getString("account"), recovery.getString("code"), recovery.optString("device"), session)
                runOnUiThread { page.dismiss() }
                loadAccount()
            }
        }
        val field = EditText(this).apply { H2Style.input(this); hint = "SMF-…"; tag = "recovery-code" }
        body.addView(field)
        body.addView(button("Продолжить", true) {
            val text = field.text.toString()
            // Text that does not parse stops here, and the parse error is shown under the field.
            val (link, code) = try {
                SmFrendly.parseRecovery(text)
            } catch (error: IllegalArgumentException) {
                message.text = error.message
                return@button
            }
            // The previous device is read from the same raw text and sent along with the preview
            // request.
            val previous = SmFrendly.recoveryDevice(text)
            // The confirmation page is created now and shown later by the preview step.
            val confirm = page("Подтвердите восстановление")
            message.text = "Проверяю код…"
            background({ message.text = it }) {
                val preview = RecoveryInstall.preview(this, link, code, previous)
                // Each preview gets a fresh flag, so the double-tap guard applies to one
                // confirmation page at a time.
                runOnUiThread(MainActivityRecoveryPreview(page, link, code, preview,
                    JSONObject().put("previous_device", previous), Ref.BooleanRef(), confirm, this))
            }
        })
        body.addView(message)
        page.show()
    }

    companion object {
        /**
         * Request codes that tell the two onActivityResult results apart.
         */
        private const val PAYMENT = 1
        private const val CONSENT = 2
        private const val IDLE_NOTE = "День без подключения не оплачивается."

        /** Fills the tariff page once a fresh cabinet came; a page closed meanwhile is left alone. */
        @JvmStatic
        fun showTariffTable(
            isCompact: Boolean, activity: MainActivity, cabinet: JSONObject, isWide: Boolean, wideFlag: Ref.BooleanRef,
            screen: PageScreen, holder: Ref.ObjectRef<*>, layout: LinearLayout, isLarge: Boolean, tariff: String, idleNote: String,
        ) {
            // A page closed before the portal answered is left alone, and nothing is added.
            if (!screen.isShowing) return
            // Removes the loading or error text that the holder points to.
            layout.removeView(holder.element as? View)
            layout.addView(activity.text(tariff, if (isLarge) 18f else 15f))
            // Wide screens place both parts side by side with equal weight; narrow screens stack
            // them at full width.
            val row = LinearLayout(activity).apply { orientation = if (isWide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL }
            val part = if (isWide) LinearLayout.LayoutParams(0, -2, 1f) else LinearLayout.LayoutParams(-1, -2)
            // A missing "monthly" array gives an empty table.
            row.addView(MonthlyTariffTable(activity, cabinet.optJSONArray("monthly") ?: JSONArray(), idleNote), part)
            // Compact mode drops the price-reason column.
            if (!isCompact) row.addView(activity.text(SmFrendly.PRICE_REASON, 13f).apply { setTextColor(H2Style.muted) }, part)
            // Records whether the side-by-side layout was used.
            wideFlag.element = isWide
            layout.addView(row)
        }

        /** Shows the recovery preview; "Восстановить" moves this installation to the account once. */
        @JvmStatic
        fun showRecoveryPreview(
            screen: PageScreen, link: String, code: String, preview: JSONObject, details: JSONObject,
            moving: Ref.BooleanRef, targetScreen: PageScreen, activity: MainActivity,
        ) {
            if (!screen.isShowing) return
            // The device named in details wins unless it is blank, in which case the preview's
            // device is used.
            val previous = details.optString("previous_device").ifBlank { preview.optString("previous_device") }
            val body = activity.vertical()
            body.addView(activity.text("Аккаунт ${SmFrendly.displayId(preview.optString("id"))}\n" +
                "Баланс ${SmFrendly.money(preview.optString("balance", "0"))} ₽\n" +
                "Доступ перейдёт на это устройство, прежнее устройство его потеряет.", 14f))
            val message = activity.text("", 13f).apply { tag = "recovery-confirm-message"; setTextColor(H2Style.amber) }
            body.addView(activity.button("Восстановить", true) {
                // The flag ignores further taps while a move is running; a failure clears it so
                // the user can try again.
                if (moving.element) return@button
                moving.element = true
                activity.background({ message.text = it; moving.element = false }) {
                    RecoveryInstall.move(activity, link, code, previous)
                    activity.runOnUiThread {
                        targetScreen.dismiss()
                        // Both the confirmation page and the restore page close after the move
                        // succeeds.
                        screen.dismiss()
                    }
                    // Still on the worker thread, the account reloads so the screen shows the
                    // restored account.
                    activity.loadAccount()
                }
            })
            body.addView(message)
            targetScreen.setView(body)
            targetScreen.show()
        }
    }
}
