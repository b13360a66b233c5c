/*
 * A page of MainActivity that, before it is measured, asks the activity to make its connection
 * page (index 0) or wallet page (index 1) compact when height runs short.
 */
package app.most.phone

import android.view.View
import android.widget.LinearLayout

class MainActivityPage(
    private val activity: MainActivity,
    private val index: Int
) : LinearLayout(activity) {
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Page 0 is only compacted once subscriptionsButton exists, and turns compact below 540 dp
        // of offered height.
        if (index == 0 && activity.subscriptionsButton != null) {
            activity.compactConnection(View.MeasureSpec.getSize(heightSpec) < activity.dp(540))
        }
        if (index == 1) activity.compactWallet(View.MeasureSpec.getSize(heightSpec) < activity.dp(650))
        super.onMeasure(widthSpec, heightSpec)
    }
}
