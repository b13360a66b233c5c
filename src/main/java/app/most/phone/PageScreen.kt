package app.most.phone

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * A full-window page drawn inside the activity: its root is added to AppViewport.host, so on a
 * television it is scaled and focus-guarded with the rest of the content.
 */
class PageScreen private constructor(private val activity: Activity) : DialogInterface {
    private val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(H2Style.bg)
        // Touches never fall through to the page underneath.
        isClickable = true
        tag = this@PageScreen
        val pad = H2Style.dp(activity, 16)
        setPadding(pad, pad, pad, pad)
    }
    private val title = TextView(activity).apply { textSize = 20f; setTextColor(H2Style.white) }
    private val message = TextView(activity).apply { textSize = 14f; setTextColor(H2Style.white) }
    private val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val buttons = LinearLayout(activity)
    private var dismissListener: DialogInterface.OnDismissListener? = null
    private var remembered: View? = null
    var isShowing = false
        private set

    init {
        root.addView(title)
        body.addView(message)
        root.addView(ScrollView(activity).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(buttons, LinearLayout.LayoutParams(-1, -2))
    }

    fun setView(view: View) {
        body.addView(view, LinearLayout.LayoutParams(-1, -2))
    }

    fun root(): View = root

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        dismissListener = listener
    }

    fun show() {
        if (isShowing) return
        remembered = activity.window.decorView.findFocus()
        AppViewport.host(activity).addView(root, ViewGroup.LayoutParams(-1, -1))
        isShowing = true
        AppViewport.focusFirst(root)
    }

    override fun dismiss() {
        if (!isShowing) return
        isShowing = false
        (root.parent as? ViewGroup)?.removeView(root)
        dismissListener?.onDismiss(this)
        remembered?.let { AppViewport.restoreFocus(it) }
    }

    override fun cancel() = dismiss()

    private fun addButton(text: CharSequence, listener: DialogInterface.OnClickListener?, which: Int) {
        buttons.addView(Button(activity).apply {
            this.text = text
            H2Style.button(this, primary = which == DialogInterface.BUTTON_POSITIVE)
            onAction {
                listener?.onClick(this@PageScreen, which)
                dismiss()
            }
        }, LinearLayout.LayoutParams(0, H2Style.dp(activity, 48), 1f))
    }

    class Builder(private val activity: Activity) {
        private var title: CharSequence = ""
        private var message: CharSequence = ""
        private val buttons = mutableListOf<Triple<CharSequence, DialogInterface.OnClickListener?, Int>>()

        fun setTitle(value: CharSequence) = apply { title = value }
        fun setMessage(value: CharSequence) = apply { message = value }
        fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { buttons += Triple(text, listener, DialogInterface.BUTTON_POSITIVE) }
        fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener?) =
            apply { buttons += Triple(text, listener, DialogInterface.BUTTON_NEGATIVE) }

        /** The negative button stands left of the positive one, whatever order they were set in. */
        fun create(): PageScreen = PageScreen(activity).also { page ->
            page.title.text = title
            page.title.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
            page.message.text = message
            page.message.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
            buttons.sortedBy { it.third }.forEach { (text, listener, which) -> page.addButton(text, listener, which) }
        }

        fun show(): PageScreen = create().also { it.show() }
    }

    companion object {
        /** The topmost page shown in this activity. */
        fun current(activity: Activity): PageScreen? {
            val host = AppViewport.host(activity)
            return (host.childCount - 1 downTo 0).firstNotNullOfOrNull { host.getChildAt(it).tag as? PageScreen }
        }
    }
}
