/*
 * Picks evenly spaced frames: with duration 1000 and four items, the offsets are 0, 250, 500 and
 * 750.
 */
package cloud.ixmerio.sdk.editor.cover

import android.graphics.Bitmap
import android.net.Uri

import cloud.ixmerio.sdk.common.extension.getFrame

internal suspend fun IxmeRioCoverPickerActivity.loadThumbnail(uri: Uri, index: Int): Bitmap? =
    uri.getFrame(
        this,
        index * duration / thumbnailItemCount
    )
