/*
 * Finishes the cover picker once the service has returned the updated shortform. It sets RESULT_OK
 * with the cover uri, then reports the edited video file, its size and duration, the shortsId, and
 * the first card's origin video url and poster to the picker's handler.
 */
package cloud.ixmerio.sdk.editor.cover

import android.app.Activity
import android.content.Intent
import android.net.Uri
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.getDuration
import cloud.ixmerio.sdk.common.extension.getSize
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

internal class IxmeRioCoverPickerActivityApplyUpdatedThumbnail(
    private val activity: IxmeRioCoverPickerActivity,
    private val resultUri: Uri,
    private val response: IxmeRioShortformData
) {

    suspend fun execute() {
        val intent = Intent()
        intent.putExtra(IxmeRioCoverPicker.CONST_COVER_PICKER_RESULT, resultUri)
        activity.setResult(Activity.RESULT_OK, intent)
        // With no video file in the view model, the result is already set, but onError reports
        // REMOVED_VIDEO and onSuccess is skipped.
        val resultFileUri = activity.viewModel.fileLiveData.value ?: run {
            IxmeRioCoverPicker.handler.onError(
                activity,
                IxmeRioCommonError(IxmeRioCommonErrorData.REMOVED_VIDEO)
            )
            return
        }

        val fileSize = resultFileUri.getSize(activity)
        val duration = resultFileUri.getDuration(activity)

        // The url and poster come from the first card only; a null or empty card list gives null
        // for both.
        IxmeRioCoverPicker.handler.onSuccess(
            activity,
            IxmeRioEditorResultData(
                IxmeRioCoverPicker.data.shortsId,
                resultFileUri,
                resultUri,
                response.cards?.firstOrNull()
                    ?.toNormal()?.originVideoUrl,
                response.cards?.firstOrNull()
                    ?.toNormal()?.poster,
                fileSize.width,
                fileSize.height,
                duration
            )
        )
    }
}
