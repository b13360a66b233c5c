/*
 * Builds a TV balance top-up screen: a title, a middle row with instructions and a status line on
 * the left and a QR code on the right, and a bottom row of three action buttons. The back and
 * check callbacks are fixed at construction, but cancelRequest is a property that callers may
 * replace afterwards, and status and checkButton are exposed for callers to update. The QR code
 * exists only when url is non-null and is encoded once with ZXing. Focus handling goes through
 * TvFocusGuard: it is prepared after building and after every layout, ensured on layout and when
 * window focus returns, and given the first chance at every key event.
 */
package app.most.phone

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

class TvPaymentScreen(
    context: Context,
    url: String?,
    amount: String,
    back: () -> Unit,
    check: () -> Unit,
) : LinearLayout(context) {
    val status: TextView
    val checkButton: Button
    var cancelRequest: () -> Unit = {}
    /**
     * Null when url is null; the right half of the row then stays empty and hideQr does nothing.
     */
    private val qr = url?.let { PaymentQr(context, it).apply { tag = "payment-qr" } }
    private val focusGuard = TvFocusGuard(this)

    init {
        orientation = VERTICAL
        setBackgroundColor(H2Style.bg)
        setPadding(dp(32), dp(24), dp(32), dp(24))
        addView(label("SmFrendly · Пополнение баланса", 26f))

        val payment = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // Zero height with weight 1 gives this row all vertical space left after the title and the
        // 56 dp action row.
        addView(payment, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(16); bottomMargin = dp(16) })

        val instructions = LinearLayout(context).apply { orientation = VERTICAL; gravity = Gravity.CENTER_VERTICAL }
        // Both halves use zero width and weight 1, so instructions and the QR frame split the row
        // equally.
        payment.addView(instructions, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
            rightMargin = dp(24)
        })
        // showFeeNotice finds this label by its tag; an empty amount shows the generic payment
        // line instead.
        instructions.addView(label(amount.ifEmpty { "Оплата через СБП" }, 34f).apply { tag = "payment-amount" })
        instructions.addView(label("Наведите камеру телефона\nна QR-код и оплатите через банк.", 22f).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) }
        })
        instructions.addView(label(
            "Оплата пополнит баланс этого телевизора.\nQR ведёт на уже созданный платёж.",
            18f,
        ).apply { layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) } })
        status = label("Ожидаю оплату · проверяю автоматически", 18f).apply {
            tag = "payment-status"
            setTextColor(H2Style.accent)
        }
        instructions.addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) })

        val qrFrame = FrameLayout(context)
        payment.addView(qrFrame, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        qr?.let { qrFrame.addView(it, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER)) }

        val actions = LinearLayout(context).apply { orientation = HORIZONTAL }
        addView(actions, LayoutParams(LayoutParams.MATCH_PARENT, dp(56)))
        val returnButton = Button(context).apply {
            text = "Вернуться в SmFrendly"; textSize = 18f; tag = "payment-back"; H2Style.button(this)
            onAction { back() }
        }
        actions.addView(returnButton, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { rightMargin = dp(16) })
        checkButton = Button(context).apply {
            text = "Проверить оплату"; textSize = 18f; tag = "payment-check"; H2Style.button(this, true)
            onAction { check() }
        }
        actions.addView(checkButton, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        val cancelButton = Button(context).apply {
            text = "Отменить заявку"; textSize = 18f; tag = "payment-cancel"; H2Style.button(this)
            onAction { cancelRequest() }
        }
        actions.addView(cancelButton, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { leftMargin = dp(16) })
        TvFocusGuard.prepare(this)
        // The check button starts focused, so the remote's confirm key triggers the check callback
        // first.
        checkButton.requestFocus()
    }

    /**
     * Inserts the fee line directly below the amount label, and a blank value adds nothing. Each
     * non-blank call adds another view, so repeated calls stack several fee lines.
     */
    fun showFeeNotice(value: String) {
        if (value.isBlank()) return
        val amount = findViewWithTag<TextView>("payment-amount")
        // The cast holds because init added the amount label to the instructions LinearLayout.
        val wrapper = amount.parent as LinearLayout
        wrapper.addView(label(value, 16f).apply { tag = "payment-fee" }, wrapper.indexOfChild(amount) + 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
        })
    }

    fun hideQr() {
        // INVISIBLE keeps the QR's space, so the instructions column does not shift or resize.
        qr?.visibility = View.INVISIBLE
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Preparation runs again after each layout pass, so views added later, such as a fee line,
        // are included.
        TvFocusGuard.prepare(this)
        focusGuard.ensure()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) focusGuard.ensure()
    }

    /**
     * Lets callers that receive keys outside this view's dispatch use the same check.
     */
    fun handleRemoteKey(event: KeyEvent): Boolean = focusGuard.consumeRepairKey(event)

    /**
     * Keys the guard consumes never reach the buttons.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = focusGuard.consumeRepairKey(event) || super.dispatchKeyEvent(event)

    private fun dp(value: Int) = H2Style.dp(context, value)

    private fun label(value: String, size: Float) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(H2Style.white)
    }

    private class PaymentQr(context: Context, value: String) : View(context) {
        /**
         * With a requested size of 0×0, ZXing returns the smallest matrix, one cell per module
         * plus a 4-module quiet zone. Encoding failures throw from the constructor.
         */
        private val matrix: BitMatrix = QRCodeWriter().encode(
            value, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.MARGIN to 4, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
        )
        /**
         * Anti-aliasing is off so module edges stay sharp for scanning.
         */
        private val ink = Paint().apply { color = Color.BLACK; isAntiAlias = false }

        init { contentDescription = "QR-код оплаты с телефона" }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The view is a square whose side is the smallest of available width, available height
            // and 360 dp.
            val side = minOf(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec),
                H2Style.dp(context, 360),
            )
            setMeasuredDimension(side, side)
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(Color.WHITE)
            // The scale is whole pixels per module. For example, a 340 px view and a 33-cell
            // matrix give scale 10, a 330 px code and a 5 px offset. If the view is smaller than
            // the matrix, the scale stays at 1 and the code overflows.
            val scale = (minOf(width, height) / matrix.width).coerceAtLeast(1)
            val left = (width - matrix.width * scale) / 2
            val top = (height - matrix.height * scale) / 2
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) if (matrix[x, y]) {
                canvas.drawRect((left + x * scale).toFloat(), (top + y * scale).toFloat(), (left + (x + 1) * scale).toFloat(), (top + (y + 1) * scale).toFloat(), ink)
            }
        }
    }
}
