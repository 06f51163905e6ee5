/*
 * Uploader UI toggles: hashtags are on by default, while video change and rating are off.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformUploaderUiData(
    val hashTag: Boolean = true,
    val videoChange: Boolean = false,
    val rating: Boolean = false
)
