/*
 * Cover picker source given as a URL string, which may be null.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep
import kotlin.jvm.JvmField

@Keep
data class IxmeRioCoverPickerUrlData(@field:JvmField var url: String?) : IxmeRioCoverPickerBaseData()
