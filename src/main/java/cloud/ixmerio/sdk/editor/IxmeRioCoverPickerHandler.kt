/*
 * Callback base for the cover picker. Every method has an empty default body, so a subclass
 * overrides only the outcomes it handles. The onEvent payload defaults to an empty map.
 */
package cloud.ixmerio.sdk.editor

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError

@Keep
open class IxmeRioCoverPickerHandler {
    open fun onSuccess(coverPickerActivity: ComponentActivity, result: IxmeRioEditorResultData) {}
    open fun onEvent(context: Context, command: String, payload: Map<String, Any> = emptyMap()) {}
    open fun onError(context: Context, error: IxmeRioCommonError) {}
    open fun onCancel() {}
}
