/*
 * Takes the frame at time 0 of the media at path and saves it as a JPEG in the common cache
 * directory. Returns null when no frame is obtained.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.getFrame
import cloud.ixmerio.sdk.common.extension.saveToJpeg
import java.io.File

internal class FirstFrameLoader(private val path: String, private val context: Context) {
    internal fun load(): File? {
        return path.getFrame(0L)?.let { frame ->
            return frame.saveToJpeg(IxmeRioCommon.getCacheDirectory(context))
        }
    }
}
