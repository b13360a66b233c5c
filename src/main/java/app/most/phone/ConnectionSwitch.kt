/*
 * Draws a pill-shaped VPN toggle with a sliding thumb and hands the user's on/off choice to the
 * change callback. Taps, swipes, D-pad keys and accessibility clicks all go through request, which
 * shows the wanted state as working and then delivers it after a frame. The owner reports the real
 * state back through state, which animates the thumb and updates the description. The requested,
 * verified and busy flags drive both onDraw and the accessibility info, so the owner must call
 * state again once the outcome is known.
 */
package app.most.phone

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Switch
import kotlin.math.abs

class ConnectionSwitch(context: Context) : View(context) {
    /**
     * Receives the wanted on/off value; skipped when a newer request has replaced it or the view
     * was detached before delivery.
     */
    var change: ((Boolean) -> Unit)? = null
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Thumb offset from 0 (left end) to 1 (right end), read by onDraw.
     */
    private var position = 0f
    private var requested = false
    private var busy = false
    private var verified = false
    /**
     * Bumped by every request so a delayed delivery can tell it has been superseded.
     */
    private var requestSerial = 0L
    /**
     * X of the last ACTION_DOWN, compared on ACTION_UP to pick the swipe direction.
     */
    private var downX = 0f
    private var animator: ValueAnimator? = null

    init {
        isClickable = true
        isFocusable = true
        tag = "connection-switch"
        contentDescription = "VPN. Выключено"
    }

    fun state(on: Boolean, connected: Boolean, working: Boolean) {
        // Identical repeated reports return early, so they neither restart the animation nor
        // redraw.
        if (on == requested && connected == verified && working == busy) return
        if (on != requested) {
            requested = on
            animator?.cancel()
            val target = if (on) 1f else 0f
            // With system animations disabled the thumb jumps straight to its end.
            if (ValueAnimator.areAnimatorsEnabled()) {
                // Starting from the current position lets a reversal mid-slide continue smoothly
                // instead of snapping.
                animator = ValueAnimator.ofFloat(position, target).apply {
                    duration = 300L
                    addUpdateListener {
                        position = it.animatedValue as Float
                        invalidate()
                    }
                    start()
                }
            } else position = target
        }
        verified = connected
        busy = working
        // Branch order matters: working with on false means disconnecting, so state(false, true,
        // true) reads "Отключение", not "Включено".
        contentDescription = "VPN. " + when {
            working && !on -> "Отключение"
            working -> "Подключение. Нажмите для отмены"
            connected -> "Включено. Нажмите для отключения"
            else -> "Выключено. Нажмите для подключения"
        }
        invalidate()
    }

    private fun request(on: Boolean) {
        val requestId = ++requestSerial
        // Shows the wanted side as working and unverified before the owner hears about it.
        state(on = on, connected = false, working = true)
        invalidate()
        // Without a window the callback runs synchronously.
        if (!isAttachedToWindow) {
            change?.invoke(on)
            return
        }
        // Delivery waits for the next animation frame plus one queue pass; a second tap in that
        // gap bumps requestSerial, so only the last request reaches change.
        postOnAnimation {
            post {
                // Deliver only if no newer request was made in the meantime
                if (requestId == requestSerial && isAttachedToWindow) {
                    change?.invoke(on)
                }
            }
        }
    }

    override fun getAccessibilityClassName(): CharSequence = Switch::class.java.name

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.isCheckable = true
        // Checked follows the requested side, not the verified connection.
        info.isChecked = requested
    }

    override fun performClick(): Boolean {
        super.performClick()
        if (isEnabled) request(!requested)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first key-down counts; right means on, left off, and a press toward the current
        // side is consumed without a request.
        if (isEnabled && event.repeatCount == 0 && keyCode in listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT)) {
            val target = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            if (target != requested) request(target)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                isPressed = true
                return true
            }
            MotionEvent.ACTION_UP -> {
                // A tap counts only if the finger lifts inside the bounds while still pressed.
                val tap = isPressed && e.x in 0f..width.toFloat() && e.y in 0f..height.toFloat()
                isPressed = false
                if (tap) {
                    // Movement beyond touch slop is a swipe: down at 20, up at 80 with slop 16
                    // moves 60 rightward, so the target is on; shorter moves act as a click.
                    if (abs(e.x - downX) > ViewConfiguration.get(context).scaledTouchSlop) {
                        val target = e.x > downX
                        if (target != requested) request(target)
                    } else performClick()
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> isPressed = false
        }
        // Every other action, including MOVE, is consumed so the gesture stays with this view.
        return true
    }

    override fun onDetachedFromWindow() {
        // end() sets the animation to its final value, leaving position at an end rather than
        // mid-way.
        animator?.end()
        super.onDetachedFromWindow()
    }

    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density
        val corner = height / 2f
        pen.style = Paint.Style.FILL
        pen.shader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(), if (verified) Color.rgb(25, 72, 100) else Color.rgb(22, 30, 55), if (verified) Color.rgb(50, 37, 105) else Color.rgb(35, 31, 67), Shader.TileMode.CLAMP)
        c.drawRoundRect(1f, 1f, width - 1f, height - 1f, corner, corner, pen)
        pen.shader = null
        pen.style = Paint.Style.STROKE
        pen.strokeWidth = if (hasFocus()) 2f * d else d
        pen.color = if (hasFocus()) H2Style.accent else if (verified) Color.rgb(71, 132, 183) else H2Style.border
        c.drawRoundRect(1f, 1f, width - 1f, height - 1f, corner, corner, pen)
        pen.style = Paint.Style.FILL
        pen.color = H2Style.white
        pen.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        pen.textSize = 15f * resources.displayMetrics.scaledDensity
        pen.textAlign = Paint.Align.CENTER
        val label = when {
            busy && !requested -> "Отключаю…"
            busy -> "Отменить подключение"
            verified -> "Защита включена"
            else -> "Подключить VPN"
        }
        // The label shifts 16dp away from the thumb's side, and the ascent/descent term centres it
        // vertically.
        c.drawText(label, width / 2f + (if (requested) -16f else 16f) * d, corner - (pen.ascent() + pen.descent()) / 2f, pen)
        // The thumb centre runs from corner to width minus corner: width 200 and height 56 give 28
        // to 172, so position 0.5 is at 100.
        val cx = corner + position * (width - 2f * corner)
        pen.shader = LinearGradient(cx - corner, 0f, cx + corner, height.toFloat(), if (requested) H2Style.accent else Color.rgb(205, 219, 245), if (requested) Color.rgb(121, 128, 255) else Color.rgb(143, 164, 202), Shader.TileMode.CLAMP)
        c.drawCircle(cx, corner, corner - 6f * d, pen)
        pen.shader = null
        pen.style = Paint.Style.STROKE
        pen.color = Color.rgb(17, 30, 58)
        pen.strokeWidth = 2f * d
        pen.strokeCap = Paint.Cap.ROUND
        // Power symbol: an arc from -50° sweeping 280° leaves a gap at the top, where the vertical
        // stroke sits.
        c.drawArc(RectF(cx - 8f * d, corner - 8f * d, cx + 8f * d, corner + 8f * d), -50f, 280f, false, pen)
        c.drawLine(cx, corner - 10f * d, cx, corner - 1f * d, pen)
    }
}
