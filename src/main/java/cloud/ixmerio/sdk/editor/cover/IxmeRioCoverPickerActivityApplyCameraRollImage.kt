/*
 * Uses a camera-roll image chosen in the cover picker as the cover. It decodes the bitmap on the
 * IO dispatcher, then stores it on the activity, shows it and switches the seek bar into
 * camera-roll mode. A failed decode is reported to the picker's handler as FAILED_COVER_ENCODING.
 */
package cloud.ixmerio.sdk.editor.cover

import android.net.Uri
import android.view.View

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerStateEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class IxmeRioCoverPickerActivityApplyCameraRollImage(
    private val activity: IxmeRioCoverPickerActivity,
    private val uri: Uri?
) {

    suspend fun execute() {
        // The lock is cleared first, so it is released even when the uri is null or the decode
        // fails.
        activity.galleryLock.set(false)
        val uri = uri ?: return
        val bitmap = withContext(Dispatchers.IO) {
            IxmeRioCoverPickerActivityCameraRollBitmap(uri, activity).load()
        } ?: run {
            IxmeRioCoverPicker.handler.onError(
                activity, IxmeRioCommonError(
                    IxmeRioCommonErrorData.FAILED_COVER_ENCODING
                )
            )
            return
        }
        activity.resultBitmap = bitmap
        activity.setThumbnail(activity.resultBitmap)
        activity.state = IxmeRioCoverPickerStateEvent.CAMERA_ROLL
        activity.seekBar.isCameraRollMode = true
        activity.progressBar.visibility = View.GONE
        activity.cover.invalidate()
    }
}
