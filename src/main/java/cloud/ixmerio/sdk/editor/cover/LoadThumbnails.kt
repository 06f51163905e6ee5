/*
 * Fills the cover picker's thumbnail strip: it rejects non-video input, stores the duration,
 * decodes thumbnailItemCount frames concurrently on the activity's thumbnail dispatcher, and
 * submits them to the adapter in index order. Outside camera-roll state the first frame also
 * becomes the initial cover.
 */
package cloud.ixmerio.sdk.editor.cover

import android.net.Uri
import android.view.View

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.getDuration
import cloud.ixmerio.sdk.common.extension.isVideoFile
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerStateEvent
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoEditInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.loadThumbnails(activity: IxmeRioCoverPickerActivity, uri: Uri) {
    if (!uri.isVideoFile(activity)) {
        IxmeRioCoverPicker.handler.onError(activity, IxmeRioCommonError(IxmeRioCommonErrorData.UNSUPPORTED_MEDIA))
        activity.finish()
        return
    }
    // The duration must be set before the frames load, because loadThumbnail spaces its offsets by
    // it.
    activity.duration = uri.getDuration(activity)
    val thumbnails = (0 until activity.thumbnailItemCount).map { index ->
        async(activity.thumbnailDispatcher) {
            activity.loadThumbnail(uri, index)
        }
    }.awaitAll().map {
        IxmeRioVideoEditInfo(
            it
        )
    }

    // An entry is kept even when its frame is null, so this list is empty only when
    // thumbnailItemCount is zero or less.
    if (thumbnails.isEmpty()) {
        IxmeRioCoverPicker.handler.onError(activity, IxmeRioCommonError(IxmeRioCommonErrorData.WITHOUT_THUMBNAIL))
        activity.finish()
        return
    }
    if(activity.state != IxmeRioCoverPickerStateEvent.CAMERA_ROLL){
        activity.resultBitmap = thumbnails.getOrNull(0)?.bitmap
        activity.setThumbnail(activity.resultBitmap)
    }

    activity.thumbnailAdapter.submitList(thumbnails) {
        activity.seekBar.isEnabled = true
        activity.progressBar.visibility = View.GONE
    }
}
