/*
 * Holds a filter's title, preview bitmap and the command string applied.
 */
package cloud.ixmerio.sdk.editor.views

import android.graphics.Bitmap
import androidx.annotation.Keep

@Keep
data class IxmeRioFilterData (val title : String, val bitmap  : Bitmap,val command : String)
