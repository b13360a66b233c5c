package app.most.phone

import android.app.AlertDialog
import android.content.Context

object AppAssist {
    /** A system alert dialog on the dark device-default theme. */
    class DialogBuilder(context: Context) : AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert)
}
