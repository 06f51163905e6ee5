/*
 * Decodes the frame at a fraction of the video's length on the IO dispatcher, then shows it
 * through setThumbnail in camera-roll state, otherwise in the cover view via Glide.
 */
package cloud.ixmerio.sdk.editor.cover

import android.net.Uri

import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerStateEvent

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun IxmeRioCoverPickerActivity.applyDebouncedBitmap(uri: Uri, progress: Float) {
    // resultBitmap is set first, so both display paths read this same frame.
    resultBitmap = withContext(Dispatchers.IO) { loadBitmapFrame(uri, this@applyDebouncedBitmap, progress) }
    if(state == IxmeRioCoverPickerStateEvent.CAMERA_ROLL){
        setThumbnail(resultBitmap)
    }else{
        // The radius is truncated to Int, so a radius of 0.8 counts as 0 and skips rounding.
        val options = if (IxmeRioCoverPicker.customizeData.getVideoPlayerRadius().toInt() > 0) {
            RequestOptions().transform(RoundedCorners(IxmeRioCoverPicker.customizeData.getVideoPlayerRadius().toInt()))
        } else {
            RequestOptions().dontTransform()
        }
        Glide.with(this).load(resultBitmap).apply(options).into(cover)
    }
}
