/*
 * Draws a clickable connection control: glow and rings around a shield outline, with the left and
 * right hand paths and four finger paths that slide together as a 0-to-1 progress value rises.
 * Callers push status through state(), which sets the connected and busy flags, animates progress
 * toward 1 while connecting or connected and toward 0 otherwise, and refreshes the accessibility
 * text. onDraw turns progress into an offset and tilt for the hands, and while busy it pulses the
 * glow and schedules its own redraw. One shared Paint is reconfigured before every shape, so each
 * drawing step sets its own style, alpha, shader and colour.
 */
package app.most.phone

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import android.widget.Button
import androidx.core.graphics.PathParser
import kotlin.math.sin

/**
 * Artwork is laid out in a 300-unit-wide coordinate space and scaled to the view in onDraw.
 */
internal class ConnectionButton(context: Context) : View(context) {
    private var animator: ValueAnimator? = null
    private var busy = false
    private var connected = false
    /**
     * Current animated value, from 0 (hands apart) to 1 (hands together); onDraw reads it on every
     * frame.
     */
    private var progress = 0f
    /**
     * End value of the latest animation, kept so a repeated state() call does not restart a
     * running animation.
     */
    private var target = 0f
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shield = PathParser.createPathFromPathData(SHIELD)
    private val handShaders = HashMap<Long, LinearGradient>()
    /**
     * Centred on the ring centre (150, 141) with radius 141, fading from blue to transparent at
     * the edge.
     */
    private val glow = RadialGradient(SIZE / 2f, 141f, 141f,
        intArrayOf(Color.rgb(67, 94, 255), Color.TRANSPARENT), null, Shader.TileMode.CLAMP)
    private val left = PathParser.createPathFromPathData(LEFT)
    /**
     * CUFF is merged into the right path, so one fill and one outline cover both with no inner
     * edge between them.
     */
    private val right = PathParser.createPathFromPathData(RIGHT).apply {
        op(PathParser.createPathFromPathData(CUFF), Path.Op.UNION)
    }
    private val fingers = listOf(F1, F2, F3, F4).map(PathParser::createPathFromPathData)

    init {
        // Clickable and focusable so the view takes taps and D-pad focus; onDraw draws a ring
        // while it has focus.
        isClickable = true
        isFocusable = true
        tag = "smfrendly-hands"
    }

    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name

    /**
     * Connected means steps equals 3 and not connecting; for example steps 3 and connecting true
     * gives busy but not connected, yet target is still 1, as it is while connecting at any step.
     */
    fun state(steps: Int, accent: Int, connecting: Boolean, description: String) {
        val nextConnected = steps == 3 && !connecting
        // Compared before the fields are overwritten, since it needs both the old and the new
        // flags.
        val displayChanged = connected != nextConnected || busy != connecting
        connected = nextConnected
        val nextTarget = if (nextConnected || connecting) 1f else 0f
        // Also restarts when nothing is running but progress stopped short, for example after
        // onDetachedFromWindow cancelled an animation halfway.
        if (nextTarget != target || animator?.isRunning != true && progress != nextTarget) {
            target = nextTarget
            animator?.cancel()
            if (ValueAnimator.areAnimatorsEnabled()) {
                // Starts from the current progress, so a reversal halfway continues from where the
                // hands are instead of jumping.
                animator = ValueAnimator.ofFloat(progress, target).apply {
                    // 1000 ms toward the joined pose, 650 ms back toward the apart pose.
                    duration = if (target == 1f) 1000L else 650L
                    addUpdateListener {
                        progress = it.animatedValue as Float
                        invalidate()
                    }
                    start()
                }
            } else {
                // With system animations turned off, the pose jumps straight to its end value.
                progress = target
            }
        }
        busy = connecting
        val accessibleDescription = "Руки SmFrendly. $description"
        // The text is assigned only when it differs, so repeated state() calls with the same
        // description leave it untouched.
        if (contentDescription != accessibleDescription) contentDescription = accessibleDescription
        if (displayChanged) invalidate()
    }

    /**
     * Cancelling stops the update listener from invalidating a detached view; the next state()
     * call restarts from the stopped progress.
     */
    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Fills the path with a diagonal gradient from colour a to colour b, then strokes a thin
     * translucent outline over it; it leaves ink in stroke style, so later steps reset what they
     * need.
     */
    private fun hand(c: Canvas, path: Path, a: Int, b: Int) {
        ink.style = Paint.Style.FILL
        // Opaque again: the previous outline left alpha 145, which would fade this gradient.
        ink.alpha = 255
        // Gradients are cached per colour pair, packed into one Long key.
        ink.shader = handShaders.getOrPut((a.toLong() shl 32) or (b.toLong() and 0xffffffff)) {
            LinearGradient(80f, 75f, 198f, 192f, a, b, Shader.TileMode.CLAMP)
        }
        c.drawPath(path, ink)
        // Cleared so the outline uses the flat colour below instead of the gradient.
        ink.shader = null
        ink.style = Paint.Style.STROKE
        ink.color = Color.argb(145, 174, 228, 255)
        ink.strokeWidth = 1.4f
        c.drawPath(path, ink)
    }

    override fun onDraw(c: Canvas) {
        // At progress 0 each hand is pushed 76 units sideways, at 0.5 by 38, at 1 not at all.
        val spread = (1f - progress) * 76f
        // The width divisor shrinks from 440 at progress 0 to 330 at 1, giving the spread pose
        // more room; the density cap limits growth on large views. Example: 880 by 600 px at
        // density 3 and progress 0 gives min(2, 2.16, 3.36) = 2.
        val scale =
            minOf(width / (440f - progress * 110f), height / VIEWPORT_HEIGHT, resources.displayMetrics.density * 1.12f)
        c.save()
        // Places artwork point (150, 140) at the view centre after scaling.
        c.translate(width / 2f - SIZE / 2f * scale, height / 2f - 140f * scale)
        c.scale(scale, scale)
        // Sine of uptime with a period of about 2.45 s, mapped into 0 to 1.
        val pulse = if (busy && ValueAnimator.areAnimatorsEnabled()) {
            ((sin(SystemClock.uptimeMillis() / 390.0) + 1) / 2).toFloat()
        } else {
            0f
        }
        ink.style = Paint.Style.FILL
        ink.shader = glow
        // Connected gives a steady 90; otherwise alpha swings between 44 and 62 with the pulse.
        ink.alpha = if (connected) 90 else 44 + (pulse * 18).toInt()
        c.drawCircle(SIZE / 2f, 141f, 141f, ink)
        ink.shader = null
        ink.alpha = 255
        ink.style = Paint.Style.STROKE
        ink.strokeWidth = .8f
        ink.color = Color.rgb(36, 48, 81)
        c.drawCircle(SIZE / 2f, 141f, 126f, ink)
        c.drawCircle(SIZE / 2f, 141f, 106f, ink)
        ink.color = if (connected) Color.rgb(72, 163, 210) else Color.rgb(49, 65, 105)
        ink.strokeWidth = 1.3f
        c.drawPath(shield, ink)
        c.save()
        // The right hand moves right and up and tilts by up to 6 degrees around its own pivot; the
        // same transform is reused for the fingers below so they move with it.
        c.translate(spread, -spread * .16f)
        c.rotate(6f * (1f - progress), 255f, 108f)
        hand(c, right, Color.rgb(157, 160, 255), Color.rgb(72, 54, 236))
        c.restore()
        c.save()
        c.translate(-spread, spread * .16f)
        c.rotate(-6f * (1f - progress), 45f, 108f)
        // The left hand is drawn after the right one and overlaps it, and the fingers are drawn
        // last, on top of both.
        hand(c, left, Color.rgb(106, 239, 255), Color.rgb(0, 122, 226))
        c.restore()
        c.save()
        c.translate(spread, -spread * .16f)
        c.rotate(6f * (1f - progress), 255f, 108f)
        fingers.forEach {
            hand(c, it, Color.rgb(155, 159, 255), Color.rgb(65, 52, 210))
        }
        c.restore()
        ink.style = Paint.Style.FILL
        ink.color = if (connected) H2Style.accent else H2Style.muted
        c.drawCircle(SIZE / 2f, 258f, if (connected) 3f else 2f, ink)
        // The focus ring, radius 132, sits between the outer ring and the glow edge.
        if (hasFocus()) {
            ink.style = Paint.Style.STROKE
            ink.strokeWidth = 2f
            ink.color = H2Style.accent
            c.drawCircle(SIZE / 2f, 141f, 132f, ink)
        }
        c.restore()
        // While busy, the pulse depends on the clock rather than an animator, so the view requests
        // its own next frame about every 32 ms until busy ends or it is hidden.
        if (busy && isShown && ValueAnimator.areAnimatorsEnabled()) postInvalidateDelayed(32)
    }

    private companion object {
        const val SIZE = 300f

        // Height of the artwork's drawing area.
        const val VIEWPORT_HEIGHT = 278f
        /**
         * Path strings use SVG path syntax in the same 300-unit coordinate space and are parsed
         * once per view.
         */
        const val SHIELD =
            "M150,25 C174,39 204,48 232,54 L228,135 C224,185 187,224 150,244 C112,224 76,185 72,135 L68,54 C96,48 126,39 150,25 Z"
        const val LEFT =
            "M38,86 C44,72 55,72 65,83 C84,103 101,106 122,99 C132,95 142,96 151,103 L202,155 C210,163 205,177 193,175 L181,166 C191,177 181,189 172,184 L163,177 C170,190 157,198 148,191 L139,183 C144,195 130,201 120,191 L89,164 C73,155 52,147 42,133 C31,117 29,102 38,86 Z"
        const val RIGHT =
            "M260,82 C251,72 239,76 229,88 C209,111 197,112 178,107 C164,101 151,94 140,98 C125,103 118,111 106,123 C97,133 102,146 113,143 C125,140 136,125 144,130 L198,172 C219,160 243,151 254,136 C268,118 272,98 260,82 Z"
        const val CUFF = "M144,130 L198,172 L151,205 L102,173 Z"
        const val F1 =
            "M100,158 C108,152 121,163 115,172 L110,179 C102,188 89,176 94,168 Z"
        const val F2 =
            "M112,171 C120,162 134,174 128,182 L123,190 C115,199 102,187 108,179 Z"
        const val F3 =
            "M126,182 C134,174 146,185 140,193 L137,199 C129,207 117,196 122,189 Z"
        const val F4 =
            "M141,192 C148,185 160,195 153,202 L150,206 C142,214 131,203 138,196 Z"
    }
}
