/*
 * Parcelable flags for the cover picker's action buttons. It holds only the crop button flag,
 * which is off by default.
 */
package cloud.ixmerio.sdk.editor

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize
import kotlin.jvm.JvmField

@Keep
@Parcelize
data class IxmeRioCoverPickerVisibleActionButton(
    @field:JvmField var isUsedCropButton: Boolean = false
): Parcelable {
    fun setUsedCropButton(isUsed: Boolean) {
        isUsedCropButton = isUsed
    }
}
