package cloud.ixmerio.sdk.editor.cover

import android.graphics.Bitmap

import kotlin.math.min

/**
 * View coordinates are divided by scaleFactor to get bitmap pixels, e.g. scaleFactor 2, left 100,
 * right 500 gives x 50, width 200.
 */
private suspend fun IxmeRioCoverPickerActivity.cropBitmap(bitmap: Bitmap, left: Float, top: Float, right: Float, bottom: Float): Bitmap {
    // Width and height are clamped so the crop stays inside the source bitmap.
    return Bitmap.createBitmap(
        bitmap,
        (left / scaleFactor).toInt(),
        (top / scaleFactor).toInt(),
        min(((right - left) / scaleFactor).toInt(),(bitmap.width-(left/ scaleFactor)).toInt() ),
        min(((bottom- top) / scaleFactor).toInt(),(bitmap.height-(top/ scaleFactor)).toInt()),
    )
}
