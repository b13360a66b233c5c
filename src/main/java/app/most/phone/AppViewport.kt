/*
 * Hosts the app's phone-sized layout in a fixed-size inner frame, scales it uniformly to fill most
 * of the screen, centres it, and adds TV remote focus handling. Measuring computes the scale and
 * offsets, laying out prepares focus and asks the focus guard to repair it, and drawing outlines
 * the focused control. Companion helpers let other code find the scaled content frame, wire the
 * home-screen focus order and restore focus.
 */
package app.most.phone

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import kotlin.math.min

/** Scales the existing compact app UI into a large comfortable canvas. */
class AppViewport(context: Context) : FrameLayout(context) {
    val content = FrameLayout(context)
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = H2Style.accent
        style = Paint.Style.STROKE
        strokeWidth = H2Style.dp(context, 2).toFloat()
    }
    private val focusBounds = Rect()
    private val focusRect = RectF()
    private val focusLocation = IntArray(2)
    private val viewportLocation = IntArray(2)
    /**
     * Root used for focus repair, chosen in this order: the current PageScreen's root, then the
     * routing panel if it is shown, then the content frame.
     */
    private val focusGuard = TvFocusGuard(this) {
        PageScreen.current(context as Activity)?.root()
            ?: content.findViewWithTag<View>("app-routing-panel")
                ?.takeIf { it.isShown }
            ?: content
    }

    init {
        tag = "smfrendly-tv-viewport"
        setBackgroundColor(H2Style.bg)
        clipChildren = false
        addView(content)
        // Redraws on any focus change so the outline follows the focused view.
        viewTreeObserver.addOnGlobalFocusChangeListener { _, _ -> invalidate() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val viewportWidth = MeasureSpec.getSize(widthMeasureSpec)
        val viewportHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(viewportWidth, viewportHeight)

        val baseWidth = H2Style.dp(context, PHONE_WIDTH_DP)
        val baseHeight = H2Style.dp(context, BASE_HEIGHT_DP)
        content.measure(
            MeasureSpec.makeMeasureSpec(baseWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(baseHeight, MeasureSpec.EXACTLY),
        )

        // The smaller ratio wins so the whole canvas fits. If the bases resolve to 390x760 and the
        // viewport is 1920x1080, width gives 4.43 and height 1.28, so the scale is about 1.28. The
        // scaled canvas is then about 499x972, and the offsets come to about 711 and 54.
        val scale = min(
            viewportWidth * FILL_FRACTION / baseWidth,
            viewportHeight * FILL_FRACTION / baseHeight,
        )
        // The pivot sits at the top-left so the translations below are all that centre the scaled
        // frame.
        content.pivotX = 0f
        content.pivotY = 0f
        content.scaleX = scale
        content.scaleY = scale
        content.translationX = (viewportWidth - baseWidth * scale) / 2f
        content.translationY = (viewportHeight - baseHeight * scale) / 2f
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Lays out at the unscaled base size; scale and translation are applied as view
        // transforms.
        content.layout(0, 0, content.measuredWidth, content.measuredHeight)
        prepareFocus(content)
        focusGuard.ensure()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) focusGuard.ensure(true)
    }

    fun handleRemoteKey(event: KeyEvent): Boolean =
        focusGuard.consumeRepairKey(event)

    fun restoreActionFocus(view: View) {
        focusGuard.prefer(view)
    }

    /**
     * The focus guard sees each key first, and a key it consumes never reaches the children.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        focusGuard.consumeRepairKey(event) || super.dispatchKeyEvent(event)

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val initial = findFocus() ?: return
        // For a list, the outline goes around its selected row rather than the whole list.
        val view = (initial as? AbsListView)?.selectedView ?: initial
        if (!TvFocusGuard.usable(initial) || !view.isShown) return
        // Plain buttons and the connection controls get no outline here.
        if ((view is Button && view !is CompoundButton) ||
            view is ConnectionButton ||
            view is ConnectionSwitch
        ) return
        view.getLocationOnScreen(focusLocation)
        getLocationOnScreen(viewportLocation)
        // The difference between the two screen positions gives the view's corner inside this
        // viewport with the content transform already applied. The width and height are multiplied
        // by the scale here, and the rectangle is then grown by 3 on each side.
        val left = (focusLocation[0] - viewportLocation[0]).toFloat()
        val top = (focusLocation[1] - viewportLocation[1]).toFloat()
        val right = left + view.width * content.scaleX
        val bottom = top + view.height * content.scaleY
        focusRect.set(left, top, right, bottom)
        focusRect.inset(-3f, -3f)
        canvas.drawRoundRect(focusRect, 12f, 12f, outline)
    }

    companion object {
        fun restoreFocus(view: View) {
            // When no viewport is in the view's hierarchy, focus goes straight to the guard's
            // helper.
            view.rootView.findViewWithTag<AppViewport>("smfrendly-tv-viewport")
                ?.restoreActionFocus(view)
                ?: TvFocusGuard.focusAction(view)
        }

        fun bindHome(root: View) {
            fun bind(tag: String): View {
                val view = root.findViewWithTag<View>(tag)
                // nextFocus id links need real ids, so a view without one is given a generated id.
                if (view.id == View.NO_ID) view.id = View.generateViewId()
                return view
            }

            val switch = bind("connection-switch")
            val copy = bind("home-copy-id")
            val routes = bind("app-routing-open")
            val route = bind("choose-route")
            val reconnect = bind("reconnect-now")
            val hands = bind("smfrendly-hands")
            val settings = bind("settings-open")
            val balance = bind("home-balance")
            val support = root.findViewWithTag<ViewGroup>("support-shortcut").getChildAt(0)
            if (support.id == View.NO_ID) support.id = View.generateViewId()

            // Up/down keys cycle through the controls in this order.
            val vertical = listOf(copy, balance, support, settings, hands, reconnect, route, routes, switch)
            // Indices wrap around, so copy's up target is switch and switch's down target is copy.
            vertical.forEachIndexed { index, view ->
                view.nextFocusUpId = vertical[(index - 1 + vertical.size) % vertical.size].id
                view.nextFocusDownId = vertical[(index + 1) % vertical.size].id
            }
            // Left and right links are set in matching pairs: balance and support, copy and
            // balance, hands and reconnect.
            balance.nextFocusRightId = support.id
            support.nextFocusLeftId = balance.id
            copy.nextFocusRightId = balance.id
            balance.nextFocusLeftId = copy.id
            hands.nextFocusRightId = reconnect.id
            reconnect.nextFocusLeftId = hands.id
        }

        private fun prepareFocus(view: View) {
            TvFocusGuard.prepare(view)
        }

        /**
         * Returns the scaled content frame when the viewport is installed, and otherwise the
         * activity's content view, so views added here land inside the scaled canvas when one
         * exists.
         */
        fun host(activity: Activity): ViewGroup =
            activity.findViewById<ViewGroup>(android.R.id.content)
                .findViewWithTag<AppViewport>("smfrendly-tv-viewport")
                ?.content
                ?: activity.findViewById(android.R.id.content)

        fun focusFirst(root: View) {
            TvFocusGuard.focusFirst(root)
        }

        private const val PHONE_WIDTH_DP = 390
        private const val BASE_HEIGHT_DP = 760
        private const val FILL_FRACTION = 0.90f
    }
}
