/*
 * Mutable editor settings (whether a shortform is created, the output resolution and the video
 * duration), each with a setter that returns nothing.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.IntRange
import androidx.annotation.Keep

@Keep
data class IxmeRioImageEditorData(
    @JvmField
    var isCreatedShortform: Boolean = true,
    @JvmField
    var resolution: IxmeRioVideoEditorResolution = IxmeRioVideoEditorResolution.RESOLUTION_720,
    @JvmField
    var videoDuration: Long = 10000L
) {
    fun setCreatedShortform(isCreatedShortform: Boolean) {
        this.isCreatedShortform = isCreatedShortform
    }

    fun setResolution(resolution: IxmeRioVideoEditorResolution) {
        this.resolution = resolution
    }

    fun setVideoDuration(@IntRange(from = 1L) duration: Long) {
        videoDuration = duration
    }

    // Durations below 1 fall back to the default of 10000
    fun getVideoDuration(): Long = if (videoDuration < 1L) {
        10000L
    } else videoDuration
}
