/*
 * Decodes an image uri to an ARGB_8888 bitmap and turns it upright using its EXIF orientation and
 * the activity's rotation helpers.
 */
package cloud.ixmerio.sdk.editor.cover

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import cloud.ixmerio.sdk.common.extension.getBitmap
import cloud.ixmerio.sdk.common.extension.toAbsolutePath

internal class IxmeRioCoverPickerActivityCameraRollBitmap(
    private val uri: Uri,
    private val activity: IxmeRioCoverPickerActivity
) {

    suspend fun load(): Bitmap? {
        return try {
            // Without a file path the EXIF data can't be read here, so getBitmap's result is used
            // with no rotation step.
            val absolutePath = uri.toAbsolutePath(activity)
                ?: return uri.getBitmap(activity)
            val exif = ExifInterface(absolutePath)
            // A missing orientation tag counts as ORIENTATION_NORMAL.
            val orientation =
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val rotationAngle = activity.exifOrientationToDegrees(orientation)
            val bitmapOptions = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            BitmapFactory.decodeFile(absolutePath, bitmapOptions)
                .let { activity.rotateBitmap(it, rotationAngle) }
        } catch (e: Exception) {
            // Any exception while reading the EXIF data or decoding also falls back to getBitmap.
            uri.getBitmap(activity)
        }
    }
}
