/*
 * Saves the confirmed cover as a JPEG in the cache directory and hands it on. When the crop button
 * is in use, the bitmap is first cut to the crop window, mapped from screen to bitmap pixels
 * through resultRect and scaleFactor. With a shortsId, the view model's updateThumbnail takes
 * over. Otherwise this class sets RESULT_OK and reports the video file, size and duration, with no
 * id, url or poster.
 */
package cloud.ixmerio.sdk.editor.cover

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.getDuration
import cloud.ixmerio.sdk.common.extension.getSize
import cloud.ixmerio.sdk.common.extension.saveToJpeg
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioEdge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

internal class IxmeRioCoverPickerActivityConfirmCover(
    private val activity: IxmeRioCoverPickerActivity
) {

    suspend fun execute() {
        val selectedBitmap = if (IxmeRioCoverPicker.data.visibleActionButton.isUsedCropButton) {
            // Without a loaded bitmap or its displayed rect, confirming does nothing and no result
            // is set.
            val originBitmap = activity.resultBitmap ?: return
            val resultRect = activity.resultRect ?: return
            // Crop edges relative to the displayed image rect
            val offsetedLeft = (IxmeRioEdge.LEFT.getCoordinate() - resultRect.left) / activity.scaleFactor
            val offsetedTop = (IxmeRioEdge.TOP.getCoordinate() - resultRect.top) / activity.scaleFactor
            val offsetedRight = (IxmeRioEdge.RIGHT.getCoordinate() - resultRect.left) / activity.scaleFactor
            val offsetedBottom = (IxmeRioEdge.BOTTOM.getCoordinate() - resultRect.top) / activity.scaleFactor
            withContext(Dispatchers.IO) {
                // Clamping keeps the cut inside the bitmap. E.g. with scaleFactor 2 and
                // resultRect.left 100, a left edge at 90 gives -5, clamped to 0. On a bitmap 350
                // pixels wide, a right edge at 900 gives 400, clamped to 350.
                val x = max(0f, offsetedLeft).toInt()
                val y = max(0f, offsetedTop).toInt()
                val x2 = min(originBitmap.width.toFloat(), offsetedRight).toInt()
                val y2 = min(originBitmap.height.toFloat(), offsetedBottom).toInt()
                Bitmap.createBitmap(originBitmap, x, y, x2 - x, y2 - y)
            }
        } else {
            activity.resultBitmap ?: return
        }

        val file = selectedBitmap.saveToJpeg(IxmeRioCommon.getCacheDirectory(activity))
        val resultUri = Uri.fromFile(file)

        // On this path no result intent or handler call is made here.
        IxmeRioCoverPicker.data.shortsId?.let { shortsId ->
            activity.viewModel.updateThumbnail(activity, resultUri, shortsId)
            return
        }

        val intent = Intent()
        intent.putExtra(IxmeRioCoverPicker.CONST_COVER_PICKER_RESULT, resultUri)
        activity.setResult(Activity.RESULT_OK, intent)

        val resultFileUri = activity.viewModel.fileLiveData.value ?: run {
            IxmeRioCoverPicker.handler.onError(
                activity,
                IxmeRioCommonError(IxmeRioCommonErrorData.REMOVED_VIDEO)
            )
            return
        }

        val fileSize = resultFileUri.getSize(activity)
        val duration = resultFileUri.getDuration(activity)

        IxmeRioCoverPicker.handler.onSuccess(
            activity,
            IxmeRioEditorResultData(
                null,
                resultFileUri,
                resultUri,
                null,
                null,
                fileSize.width,
                fileSize.height,
                duration
            )
        )
    }
}
