/*
 * Base callbacks for the shortform editor flow. Every method is empty, so a subclass overrides
 * only the events it needs, and onEvent's payload defaults to empty.
 */
package cloud.ixmerio.sdk.editor

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError

@Keep
open class IxmeRioShortformEditorHandler {
    open fun onEvent(context: Context, command: String, payload: Map<String, Any> = emptyMap()) {}
    open fun onSuccess(activity: ComponentActivity) {}
    open fun onError(context: Context, error: IxmeRioCommonError) {}
    open fun onCancel() {}
}
