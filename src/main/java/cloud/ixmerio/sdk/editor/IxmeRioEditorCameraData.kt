/*
 * Editor input as a nullable Uri, which is also passed to the base class constructor.
 */
package cloud.ixmerio.sdk.editor

import android.net.Uri
import androidx.annotation.Keep

@Keep
data class IxmeRioEditorCameraData(override var uri: Uri?) : IxmeRioEditorBaseData(uri)
