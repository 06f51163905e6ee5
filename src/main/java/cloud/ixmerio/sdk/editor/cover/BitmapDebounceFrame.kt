/*
 * Maps a progress fraction to a frame offset: duration 10000 at progress 0.25 requests offset
 * 2500.
 */
package cloud.ixmerio.sdk.editor.cover

import android.graphics.Bitmap
import android.net.Uri

import cloud.ixmerio.sdk.common.extension.getFrame

internal suspend fun loadBitmapFrame(
    uri: Uri,
    activity: IxmeRioCoverPickerActivity,
    progress: Float,
): Bitmap? =
    uri.getFrame(
        activity,
        (activity.duration * progress).toLong()
    )
