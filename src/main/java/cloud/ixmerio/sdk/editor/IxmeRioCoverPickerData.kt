/*
 * Holds the cover picker's settings: an optional shorts ID, an aspect ratio and the visible action
 * buttons, each defaulting to a new default instance.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep
import kotlin.jvm.JvmField

@Keep
data class IxmeRioCoverPickerData(
    @field:JvmField var shortsId: String? = null,
    @field:JvmField var aspectRatio: IxmeRioShortformEditorAspectRatio = IxmeRioShortformEditorAspectRatio(),
    @field:JvmField var visibleActionButton: IxmeRioCoverPickerVisibleActionButton = IxmeRioCoverPickerVisibleActionButton(),
) {
    fun setShortsId(shortsId: String?) {
        this.shortsId = shortsId
    }

    fun setAspectRatio(aspectRatio: IxmeRioShortformEditorAspectRatio) {
        this.aspectRatio = aspectRatio
    }

    fun setVisibleActionButton(visibleActionButton: IxmeRioCoverPickerVisibleActionButton) {
        this.visibleActionButton = visibleActionButton
    }
}
