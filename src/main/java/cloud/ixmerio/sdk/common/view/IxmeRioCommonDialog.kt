package cloud.ixmerio.sdk.common.view

import android.app.Activity
import android.widget.TextView
import cloud.ixmerio.sdk.common.IxmeRioBaseDialog
import cloud.ixmerio.sdk.common.R

/** A confirm dialog; the caller sets the texts and the buttons' click listeners. */
class IxmeRioCommonDialog(activity: Activity) : IxmeRioBaseDialog(activity) {
    init {
        setContentView(R.layout.dialog_common_ixmerio)
    }

    val titleView: TextView = findViewById(R.id.title)
    val contentView: TextView = findViewById(R.id.content)
    val confirmButton: TextView = findViewById(R.id.confirm)
    val cancelButton: TextView = findViewById(R.id.cancel)
}
