package cloud.ixmerio.sdk.editor.edit

import android.net.Uri
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.common.IxmeRioCommon

import java.io.File

import kotlinx.coroutines.launch

/**
 * Encodes leftProgress..rightProgress at the current rate and volume, cropped to the crop window when
 * the crop button is selected, else to the whole frame, into a new .mp4 in the cache directory.
 */
internal fun startEncoding(activity: IxmeRioVideoEditorActivity): Unit = with(activity) {
    if (viewModel.isEncodingNow()) return@with
    val info = viewModel.videoInfo.value ?: return@with
    // The whole frame as FFmpeg sees it, after applying the rotation.
    val rotated = info.rotationDegrees % 180 != 0
    val crop = if (cropButton.isSelected) cropVideoView.cropArea else null
    val width = crop?.width ?: if (rotated) info.height else info.width
    val height = crop?.height ?: if (rotated) info.width else info.height
    val outputFile = File(IxmeRioCommon.getCacheDirectory(this), "${System.currentTimeMillis()}.mp4")
    encodeUri = Uri.fromFile(outputFile)
    val encoding = IxmeRioVideoEditorViewModelEncoding(
        viewModel, this, width, height, crop?.left ?: 0, crop?.top ?: 0, crop != null,
        leftProgress, rightProgress, currentPlaybackRate.toDouble(), volumeRate.toDouble(), outputFile
    )
    viewModel.encodingJob = lifecycleScope.launch { encoding(this) }
}
