/*
 * A scrollable card showing optional notice and compatibility boxes, the payload text with its
 * caption, and a ZXing QR code of the payload. onMeasure resizes the QR view to fit the available
 * width and height before the normal NestedScrollView measure runs. It also forces the card to
 * exactly that height, so the weighted Space can push the code to the bottom.
 */
package app.most.phone

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.min

class CodeCard @JvmOverloads constructor(
    context: Context,
    payload: String,
    caption: String = "",
    notice: CharSequence? = null,
    compatibility: CharSequence? = null,
) : NestedScrollView(context) {
    val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val label = TextView(context).apply {
        text = if (caption.isEmpty()) payload else "$payload\n$caption"
        textSize = 13f
        setTextColor(H2Style.white)
        setTextIsSelectable(true)
        gravity = Gravity.CENTER_HORIZONTAL
    }
    /**
     * Encoding runs in the QrCode constructor, so an unencodable payload fails while the card is
     * being built.
     */
    private val qr = QrCode(context, payload).apply { tag = "payload-qr" }

    init {
        // Stretches content to at least the viewport height so the weighted Space below has spare
        // height to take.
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        if (notice != null) {
            content.addView(TextView(context).apply {
                text = notice
                textSize = 13f
                setTextColor(H2Style.white)
                setPadding(dp(10), dp(8), dp(10), dp(8))
                background = GradientDrawable().apply {
                    setColor(H2Style.card)
                    cornerRadius = dp(10).toFloat()
                    setStroke(dp(1), H2Style.amber)
                }
                tag = "link-notice"
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }
        if (compatibility != null) {
            content.addView(TextView(context).apply {
                text = compatibility
                textSize = 13f
                setTextColor(H2Style.white)
                setPadding(dp(10), dp(8), dp(10), dp(8))
                background = GradientDrawable().apply {
                    setColor(H2Style.selected)
                    cornerRadius = dp(10).toFloat()
                    setStroke(dp(1), H2Style.accent)
                }
                tag = "link-compatibility"
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }
        content.addView(label, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        // With zero height and weight 1, the Space absorbs the leftover height and pushes the QR
        // code to the bottom.
        content.addView(Space(context), LinearLayout.LayoutParams(-1, 0, 1f))
        content.addView(qr, LinearLayout.LayoutParams(dp(192), dp(192)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        addView(content, FrameLayout.LayoutParams(-1, -2))
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val width = MeasureSpec.getSize(widthSpec)
        // An UNSPECIFIED height, such as inside another scroll container, is treated as 320dp.
        val height = if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) dp(320)
        else MeasureSpec.getSize(heightSpec)
        // The side is the smallest of the width, the height minus 8dp, and 192dp. At density 2
        // with width 1080 and height 400, this gives min(1080, 384, 384) = 384px.
        val qrSize = min(width, min((height - dp(8)).coerceAtLeast(0), dp(192)))
        qr.layoutParams.width = qrSize
        qr.layoutParams.height = qrSize
        // Marking both views forces the changed layoutParams to be measured in this pass rather
        // than reusing cached sizes.
        qr.forceLayout()
        content.forceLayout()
        // Passing EXACTLY fixes the card at the chosen height.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    class QrCode(context: Context, payload: String) : View(context) {
        /**
         * A requested size of 0×0 yields the minimal matrix, one module per cell plus the 4-module
         * margin; onDraw does the scaling.
         */
        private val matrix: BitMatrix = QRCodeWriter().encode(
            payload, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.MARGIN to 4, EncodeHintType.ERROR_CORRECTION to
                ErrorCorrectionLevel.M))
        /**
         * Antialiasing is off so module edges stay sharp for scanners.
         */
        private val ink = Paint().apply { color = Color.BLACK; isAntiAlias = false }
        init {
            contentDescription = "QR-код"
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        override fun onDraw(canvas: Canvas) {
            // Filling with white first makes the margin and light modules opaque, since only dark
            // cells are drawn.
            canvas.drawColor(Color.WHITE)
            // An integer cell size keeps modules uniform, and leftover pixels are split evenly as
            // margins. A 384px view with a 33-wide matrix gives cell 11, a 363px code and an
            // offset of 10.
            val cell = (min(width, height) / matrix.width).coerceAtLeast(1)
            val left = (width - cell * matrix.width) / 2
            val top = (height - cell * matrix.height) / 2
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                if (matrix[x, y]) canvas.drawRect(left + x * cell.toFloat(), top + y * cell.toFloat(),
                    left + (x + 1) * cell.toFloat(), top + (y + 1) * cell.toFloat(), ink)
            }
        }
    }
}
