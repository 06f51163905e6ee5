/*
 * Cover picker source given as an Android Uri, which may be null.
 */
package cloud.ixmerio.sdk.editor

import android.net.Uri
import androidx.annotation.Keep
import kotlin.jvm.JvmField

@Keep
data class IxmeRioCoverPickerLocalData(@field:JvmField var uri: Uri?) : IxmeRioCoverPickerBaseData()
