/*
 * Decodes the image behind the dialog's uri as an ARGB_8888 bitmap and rotates it by the angle the
 * dialog derives from the EXIF orientation tag. This path is taken when the uri resolves to a file
 * path. If no path is found, or if any step throws, it falls back to the uri's getBitmap extension
 * and skips the rotation.
 */
package cloud.ixmerio.sdk.editor.edit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import cloud.ixmerio.sdk.common.extension.getBitmap
import cloud.ixmerio.sdk.common.extension.toAbsolutePath

internal class EncodingBitmapLoader(private val dialog: IxmeRioImageEditorDialog){

    internal fun load(): Bitmap {
        try {
            // ExifInterface and decodeFile both read from a file path here, so only a resolved
            // path can take the rotation route.
            dialog.uri.toAbsolutePath(dialog.context)?.let { path ->
                val orientation = ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
                val degree = dialog.exifOrientationToDegrees(orientation)
                return BitmapFactory.Options()
                    .apply {
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }.let { option ->
                        dialog.rotateBitmap(
                            BitmapFactory.decodeFile(path, option),
                            degree
                        )
                    }
            } ?: run {
                // No file path available: load the bitmap straight from the uri
                return dialog.uri.getBitmap(dialog.context)
            }
        } catch (e: Exception) {
            // The same plain uri decode used when no path exists also covers any failure in EXIF
            // reading, decoding or rotating.
            return dialog.uri.getBitmap(dialog.context)
        }
    }
}
