/*
 * Routes click listeners through UiFeedback.run, so every onAction view gets the feedback and the
 * repeat-click guard.
 */
package app.most.phone

import android.view.View

import java.util.WeakHashMap

fun View.onAction(action: () -> Unit) = setOnClickListener { UiFeedback.run(this, action) }

// Gives a clicked view a brief, view-local alpha and pressed reaction and runs its action
// on the next frame. The view is restored 120 ms after its action has run.
object UiFeedback {
    /**
     * Holds views whose action has not run yet, and a second click before then is dropped. Weak
     * keys let discarded views be collected.
     */
    private val pending = WeakHashMap<View, Boolean>()
    /**
     * Maps each view to its pre-dim alpha and a marker for its latest click.
     */
    private val visual = WeakHashMap<View, Pair<Float, Any>>()

    fun run(view: View, action: () -> Unit) {
        if (pending.put(view, true) == true) return
        // Reuses the stored alpha, so a click during the restore delay dims from 1.0 to 0.72
        // rather than to 0.5184.
        val original = visual[view]?.first ?: view.alpha
        val marker = Any()
        visual[view] = original to marker
        view.alpha = original * 0.72f
        view.isPressed = true
        view.invalidate()
        // A detached view gets no frame callbacks, so its state is restored and the action runs at
        // once.
        if (!view.isAttachedToWindow) {
            pending.remove(view)
            visual.remove(view)
            view.isPressed = false
            view.alpha = original
            action()
            return
        }
        view.postOnAnimation {
            view.post {
                try {
                    if (view.isAttachedToWindow) action()
                } finally {
                    pending.remove(view)
                    view.postDelayed({
                        // Only the latest click's marker restores the view, so an older timer
                        // cannot undo a newer reaction.
                        if (visual[view]?.second === marker) {
                            visual.remove(view)
                            view.isPressed = false
                            view.alpha = original
                            view.invalidate()
                        }
                    }, 120L)
                }
            }
        }
    }
}
