package cloud.ixmerio.sdk.editor

import androidx.annotation.IntRange
import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.request.IxmeRioShortformStatus

@Keep
data class IxmeRioVideoEditorData(

    /**
     * Maximum video duration in milliseconds.
     */
    @JvmField
    var maxVideoDuration: Long = 60 * 1000L,

    /**
     * Minimum video duration in milliseconds.
     */
    @JvmField
    var minVideoDuration: Long = 1000L,

    @JvmField
    var isCreatedShortform: Boolean = true,

    @JvmField
    var shortformStatus: IxmeRioShortformStatus = IxmeRioShortformStatus.OPENED,

    /**
     * Video quality settings for the editor.
     */
    @JvmField
    var outputVideoQuality: IxmeRioVideoEditorVideoQuality = IxmeRioVideoEditorVideoQuality.NORMAL,

    /**
     * Video Resolution settings for the editor.
     */
    @JvmField
    var outputResolution: IxmeRioVideoEditorResolution = IxmeRioVideoEditorResolution.RESOLUTION_720,

    /**
     * Video Ratio settings for the editor.
     */
    @JvmField
    var aspectRatio: IxmeRioShortformEditorAspectRatio = IxmeRioShortformEditorAspectRatio(),

    /**
     * Visible action button settings for the editor.
     */
    @JvmField
    var visibleActionButton: IxmeRioShortformEditorVisibleActionButton = IxmeRioShortformEditorVisibleActionButton()
) {

    fun setMaxVideoDuration(@IntRange(from = 1) duration: Long) {
        maxVideoDuration = duration
    }

    // Values below 1 fall back to the default maximum.
    fun getMaxVideoDuration(): Long {
        // For example, 0 or -5 returns 60000 ms (60 s), but the stored field keeps its value.
        return if (maxVideoDuration < 1) {
            60 * 1000L
        } else {
            maxVideoDuration
        }
    }

    fun setMinVideoDuration(@IntRange(from = 1) duration: Long) {
        minVideoDuration = duration
    }

    // Values below 1 fall back to the default minimum.
    fun getMinVideoDuration(): Long {
        // For example, 0 returns 1000 ms (1 s); the field itself is not changed.
        return if (minVideoDuration < 1) {
            1000L
        } else {
            minVideoDuration
        }
    }

    fun setCreatedShortform(isCreatedShortform: Boolean) {
        this.isCreatedShortform = isCreatedShortform
    }

    fun setOutputVideoQuality(videoQuality: IxmeRioVideoEditorVideoQuality) {
        outputVideoQuality = videoQuality
    }

    fun setOutputResolution(resolution: IxmeRioVideoEditorResolution) {
        outputResolution = resolution
    }

    fun setAspectRatio(aspectRatio: IxmeRioShortformEditorAspectRatio) {
        this.aspectRatio = aspectRatio
    }

    fun setVisibleActionButton(visibleActionButton: IxmeRioShortformEditorVisibleActionButton) {
        this.visibleActionButton = visibleActionButton
    }
}
