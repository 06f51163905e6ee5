/*
 * Loads one video frame on the IO dispatcher, stores it as the activity's result bitmap, then
 * shows it as the thumbnail.
 */
package cloud.ixmerio.sdk.editor.cover

import android.net.Uri

import cloud.ixmerio.sdk.common.extension.getFrame

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class IxmeRioCoverPickerActivityResetBitmapTask(
    private val activity: IxmeRioCoverPickerActivity,
    private val uri: Uri,
    private val progress: Float
) {
    suspend operator fun invoke() {
       activity.resultBitmap = withContext(Dispatchers.IO) {
            // Position is duration times progress, truncated; duration 10000 and progress 0.25
            // give 2500.
            uri.getFrame(activity, (activity.duration * progress).toLong())
        }
        activity.setThumbnail(activity.resultBitmap)
    }
}
