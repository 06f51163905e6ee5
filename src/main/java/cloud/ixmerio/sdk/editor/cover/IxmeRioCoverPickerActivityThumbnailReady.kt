/*
 * When the crop button is in use, scales the bitmap to fit inside the cover view with its aspect
 * ratio kept, centers it, and gives that rectangle to the crop view before enabling cropping;
 * otherwise cropping is turned off.
 */
package cloud.ixmerio.sdk.editor.cover

import android.graphics.Bitmap
import android.graphics.Rect

import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker

internal class IxmeRioCoverPickerActivityThumbnailReady(
    private val activity: IxmeRioCoverPickerActivity,
    private val resource: Bitmap
) {
    suspend operator fun invoke() {
        if (IxmeRioCoverPicker.data.visibleActionButton.isUsedCropButton) {
            val viewWidth = activity.cover.width
            val viewHeight = activity.cover.height

            val bitmapWidth = resource.width
            val bitmapHeight = resource.height
            val scaleX = viewWidth.toFloat() / bitmapWidth
            val scaleY = viewHeight.toFloat() / bitmapHeight
            // The smaller scale keeps the whole bitmap visible; a 1000x500 view and a 2000x2000
            // bitmap give 0.5 and 0.25, so 0.25.
            activity.scaleFactor = minOf(scaleX, scaleY)

            val scaledWidth = bitmapWidth * activity.scaleFactor
            val scaledHeight = bitmapHeight * activity.scaleFactor

            // Equal margins center the image: 500x500 scaled inside 1000x500 gives Rect(250, 0,
            // 750, 500), with fractions truncated by toInt.
            val left = (viewWidth - scaledWidth) / 2f
            val top = (viewHeight - scaledHeight) / 2f
            val right = (viewWidth + scaledWidth) / 2f
            val bottom = (viewHeight + scaledHeight) / 2f

            activity.resultRect = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
            activity.cropView.bitmapRect = activity.resultRect
            activity.cropView.invalidate()
            activity.cropView.isEnabledCrop = true
        } else {
            activity.cropView.isEnabledCrop = false
        }
    }
}
