/*
 * Holds four parcelable Boolean flags, each defaulting to true, marking whether the filter,
 * volume, playback speed and crop buttons are used.
 */
package cloud.ixmerio.sdk.editor

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize
import kotlin.jvm.JvmField

@Parcelize
@Keep
data class IxmeRioShortformEditorVisibleActionButton(
    @JvmField var isUsedFilterButton: Boolean = true,
    @JvmField var isUsedVolumeButton: Boolean = true,
    @JvmField var isUsedPlaybackSpeedButton: Boolean = true,
    @JvmField var isUsedCropButton: Boolean = true
):Parcelable
