package cloud.ixmerio.sdk.common

import android.app.Dialog
import android.content.Context
import android.view.Window

/**
 * A plain Dialog without a title, so it opens from any host activity, AppCompat themed or not.
 */
open class IxmeRioBaseDialog(context: Context, themeResId: Int = 0) : Dialog(context, themeResId) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
}
