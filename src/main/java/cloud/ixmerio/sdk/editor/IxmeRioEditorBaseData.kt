package cloud.ixmerio.sdk.editor

import android.net.Uri
import androidx.annotation.Keep

/**
 * The clip an editor starts on; IxmeRioEditorLocalData and IxmeRioEditorCameraData tell its source.
 */
@Keep
open class IxmeRioEditorBaseData(open var uri: Uri?)
