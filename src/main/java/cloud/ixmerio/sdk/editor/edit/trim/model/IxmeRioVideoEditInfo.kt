/*
 * Holds one frame bitmap for a trim thumbnail cell; a null bitmap hides the image.
 */
package cloud.ixmerio.sdk.editor.edit.trim.model

import android.graphics.Bitmap

import androidx.annotation.Keep

@Keep
data class IxmeRioVideoEditInfo(
    val bitmap: Bitmap?,
)
