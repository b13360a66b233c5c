/*
 * Holds the app's shared dark palette and the helpers that style buttons and text fields and draw
 * small line icons in code. All sizes given in dp are turned into pixels through dp, and surface
 * builds the rounded background that both button and input reuse. A button gets a state list of
 * surfaces under a ripple plus a text colour list, and its fill is chosen once from the view's
 * enabled flag at call time. Each icon is a Drawable that draws strokes on a 24-unit grid scaled
 * to its bounds, picking its shape from an integer kind.
 */
package app.most.phone

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.Button
import android.widget.EditText
import kotlin.math.cos
import kotlin.math.sin

object H2Style {
    val bg = Color.rgb(9, 14, 29)
    val card = Color.rgb(19, 28, 48)
    val white = Color.rgb(240, 245, 255)
    val muted = Color.rgb(143, 163, 192)
    val accent = Color.rgb(103, 221, 255)
    val border = Color.rgb(37, 51, 79)
    val selected = Color.rgb(28, 48, 79)
    val bulb = Color.rgb(103, 221, 255)
    val amber = Color.rgb(219, 183, 120)
    val red = Color.rgb(237, 139, 139)

    /**
     * Truncates toward zero, so small values on low-density screens can come out as 0: with
     * density 0.75, dp(context, 1) gives 0, which is why stroke widths below coerce to at least
     * one pixel.
     */
    fun dp(context: Context, value: Int): Int = (context.resources.displayMetrics.density * value).toInt()

    /**
     * Returns a new GradientDrawable on each call, so callers may change its stroke afterwards
     * without touching other views; the radius is in dp, and 22 becomes 60 px at density 2.75.
     */
    fun surface(context: Context, color: Int = card, radius: Int = 22) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(context, radius).toFloat()
        // Fills equal to the page background or the accent colour get no border; every other fill
        // gets a one-pixel-minimum outline in the border colour.
        if (color != bg && color != accent) {
            setStroke(dp(context, 1).coerceAtLeast(1), border)
        }
    }

    /**
     * Fill and text colour are read from view.isEnabled when this runs, so a view whose enabled
     * state changes later must be styled again to get the matching fill.
     */
    fun button(view: Button, primary: Boolean = false, selected: Boolean = false, navigation: Boolean = false) {
        val active = primary || selected
        // The H2Style prefix is needed because the selected parameter shadows the colour property.
        // Order matters: disabled wins over active, active over navigation, and anything else gets
        // the card fill.
        val fill = if (!view.isEnabled) card else if (active) H2Style.selected else if (navigation) bg else card
        val text = if (active) accent else if (navigation) muted else white
        // StateListDrawable uses the first entry whose states all match, so pressed-and-enabled
        // must come before focused, and the empty state set, which matches everything, must stay
        // last.
        val states = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed),
                surface(view.context, Color.rgb(31, 76, 101), if (navigation) 24 else 22).apply {
                    setStroke(dp(view.context, 2), accent)
                },
            )
            addState(
                intArrayOf(android.R.attr.state_focused),
                surface(view.context, fill, if (navigation) 24 else 22).apply {
                    setStroke(dp(view.context, 2), accent)
                },
            )
            addState(
                intArrayOf(),
                surface(view.context, fill, if (navigation) 24 else 22).apply {
                    // Only an active, enabled button keeps an accent outline at rest; otherwise
                    // the border from surface stays.
                    if (active && view.isEnabled) setStroke(dp(view.context, 1).coerceAtLeast(1), accent)
                },
            )
        }
        view.background = RippleDrawable(
            ColorStateList.valueOf(0x227CDBC6),
            states,
            null,
        )
        // Clearing the tint stops a theme's button tint from recolouring the custom background.
        view.backgroundTintList = null
        view.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(muted, text),
            ),
        )
        view.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Removing the state list animator also removes any press elevation change that the
        // theme's button style would add.
        view.stateListAnimator = null
        view.isAllCaps = false
        view.letterSpacing = 0f
        view.includeFontPadding = false
    }

    /**
     * Gives the field the default card surface, so it has the same 22 dp corners and border as
     * unselected buttons, and a 48 dp minimum height.
     */
    fun input(view: EditText) {
        view.background = surface(view.context)
        view.setTextColor(white)
        view.setHintTextColor(muted)
        view.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        view.textSize = 15f
        view.minHeight = dp(view.context, 48)
        view.setPadding(dp(view.context, 14), dp(view.context, 10), dp(view.context, 14), dp(view.context, 10))
    }

    /**
     * kind picks the shape; 2 and any value outside 0 to 14 fall to the else branch. color is
     * captured once in the pen, so a new colour needs a new drawable or a colour filter.
     */
    fun icon(context: Context, kind: Int, color: Int): Drawable {
        val drawable = object : Drawable() {
            private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                style = Paint.Style.STROKE
                // The width is in grid units and scales with the bounds: at 55 px bounds the scale
                // is about 2.29, so strokes are about 3.9 px wide.
                strokeWidth = 1.7f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }

            override fun draw(canvas: Canvas) {
                // Saving and restoring to this count keeps the translate and scale from leaking
                // into whatever the canvas draws next.
                val saved = canvas.save()
                canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
                // Width and height scale separately, so non-square bounds stretch the shapes.
                canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
                when (kind) {
                    0 -> {
                        val glass = Path().apply {
                            moveTo(8f, 17f)
                            cubicTo(8f, 14f, 5f, 13f, 5f, 9f)
                            cubicTo(5f, 5f, 8f, 2f, 12f, 2f)
                            cubicTo(16f, 2f, 19f, 5f, 19f, 9f)
                            cubicTo(19f, 13f, 16f, 14f, 16f, 17f)
                            close()
                        }
                        canvas.drawPath(glass, pen)
                        canvas.drawLine(12f, 17f, 12f, 11f, pen)
                        canvas.drawLine(12f, 11f, 9f, 8f, pen)
                        canvas.drawLine(12f, 11f, 15f, 8f, pen)
                        canvas.drawLine(8f, 20f, 16f, 20f, pen)
                        canvas.drawLine(10f, 23f, 14f, 23f, pen)
                    }
                    1 -> {
                        canvas.drawRoundRect(RectF(5f, 3f, 19f, 21f), 1f, 1f, pen)
                        canvas.drawRect(RectF(10f, 15f, 14f, 21f), pen)
                        canvas.drawLine(3f, 21f, 21f, 21f, pen)
                        for (x in listOf(9f, 15f)) for (y in listOf(7f, 11f)) {
                            canvas.drawPoint(x, y, pen)
                        }
                    }
                    // Draws a 2 by 2 grid of 6-unit squares starting at 4 and 14 on each axis.
                    3 -> for (x in listOf(4f, 14f)) for (y in listOf(4f, 14f)) {
                        canvas.drawRoundRect(RectF(x, y, x + 6f, y + 6f), 1.5f, 1.5f, pen)
                    }
                    4 -> {
                        canvas.drawCircle(12f, 12f, 9f, pen)
                        canvas.drawOval(RectF(8f, 3f, 16f, 21f), pen)
                        canvas.drawLine(3f, 12f, 21f, 12f, pen)
                    }
                    5 -> {
                        canvas.drawRoundRect(RectF(2f, 5f, 22f, 19f), 4f, 4f, pen)
                        canvas.drawPath(Path().apply {
                            moveTo(10f, 9f)
                            lineTo(15f, 12f)
                            lineTo(10f, 15f)
                            close()
                        }, pen)
                    }
                    6 -> {
                        canvas.drawRoundRect(RectF(3f, 7f, 21f, 21f), 3f, 3f, pen)
                        canvas.drawLine(6f, 3f, 18f, 3f, pen)
                        canvas.drawLine(8f, 12f, 16f, 12f, pen)
                    }
                    7 -> {
                        canvas.drawLine(9f, 6f, 15f, 12f, pen)
                        canvas.drawLine(15f, 12f, 9f, 18f, pen)
                    }
                    8 -> {
                        // The pen is shared by every draw call, so switching it to fill for the
                        // three dots must be undone straight after or later drawing would fill
                        // paths.
                        pen.style = Paint.Style.FILL
                        for (y in listOf(5f, 12f, 19f)) canvas.drawCircle(12f, y, 1.6f, pen)
                        pen.style = Paint.Style.STROKE
                    }
                    9 -> for (y in listOf(6f, 12f, 18f)) {
                        canvas.drawPoint(4f, y, pen)
                        canvas.drawLine(8f, y, 20f, y, pen)
                    }
                    10 -> {
                        // Gear outline: points alternate between the outer and inner radius
                        val gear = Path()
                        for (index in 0 until 32) {
                            val angle = Math.PI * 2 * index / 32
                            // Out of each group of four points, the middle two sit on radius 10
                            // and the outer two on radius 8, giving 8 teeth; for example index 1
                            // at angle pi/16 lands on radius 10.
                            val tooth = if (index % 4 in 1..2) 10.0 else 8.0
                            val x = (12 + tooth * cos(angle)).toFloat()
                            val y = (12 + tooth * sin(angle)).toFloat()
                            if (index == 0) gear.moveTo(x, y) else gear.lineTo(x, y)
                        }
                        gear.close()
                        canvas.drawPath(gear, pen)
                        canvas.drawCircle(12f, 12f, 3f, pen)
                    }
                    11 -> {
                        // The arc starts at 35 degrees and sweeps 300, leaving a 60-degree gap
                        // that the two lines beside it border.
                        canvas.drawArc(RectF(4f, 4f, 20f, 20f), 35f, 300f, false, pen)
                        canvas.drawLine(20f, 4f, 20f, 10f, pen)
                        canvas.drawLine(20f, 10f, 14f, 10f, pen)
                    }
                    12 -> {
                        canvas.drawLine(4f, 6f, 20f, 6f, pen)
                        canvas.drawRect(RectF(9f, 3f, 15f, 6f), pen)
                        canvas.drawRoundRect(RectF(6f, 6f, 18f, 21f), 2f, 2f, pen)
                        for (x in listOf(10f, 14f)) canvas.drawLine(x, 10f, x, 17f, pen)
                    }
                    13 -> {
                        canvas.drawRoundRect(RectF(8f, 8f, 20f, 21f), 2f, 2f, pen)
                        canvas.drawLine(15f, 4f, 5f, 4f, pen)
                        canvas.drawLine(5f, 4f, 5f, 16f, pen)
                    }
                    14 -> {
                        canvas.drawLine(4f, 12f, 9f, 17f, pen)
                        canvas.drawLine(9f, 17f, 20f, 6f, pen)
                    }
                    else -> {
                        canvas.drawRoundRect(RectF(3f, 4f, 21f, 18f), 4f, 4f, pen)
                        canvas.drawLine(7f, 18f, 7f, 21f, pen)
                        canvas.drawLine(7f, 21f, 11f, 18f, pen)
                        canvas.drawLine(8f, 9f, 16f, 9f, pen)
                        canvas.drawLine(8f, 13f, 13f, 13f, pen)
                    }
                }
                canvas.restoreToCount(saved)
            }

            // Alpha is applied to the pen's colour, so it multiplies into the stroke at the next
            // draw; nothing here triggers a redraw.
            override fun setAlpha(alpha: Int) {
                pen.alpha = alpha
            }

            override fun setColorFilter(filter: ColorFilter?) {
                pen.colorFilter = filter
            }

            @Deprecated("Drawable API")
            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        }
        // Gives a default 20 dp square size; callers that call setBounds again get the drawing
        // rescaled to their size.
        drawable.setBounds(0, 0, dp(context, 20), dp(context, 20))
        return drawable
    }
}
