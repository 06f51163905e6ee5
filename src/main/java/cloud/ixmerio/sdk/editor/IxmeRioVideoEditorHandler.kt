package cloud.ixmerio.sdk.editor

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError

/**
 * Every callback does nothing by default, so subclasses override only the ones they need.
 * onEvent's payload defaults to an empty map.
 */
@Keep
open class IxmeRioVideoEditorHandler {

    /**
     * Called when the result data is available.
     */
    open fun onSuccess(videoEditorActivity: ComponentActivity, result: IxmeRioEditorResultData) {

    }

    /**
     * Called when a video event occurs.
     */
    open fun onEvent(context: Context, command: String, payload: Map<String, Any> = emptyMap()) {

    }

    /**
     * Called when an error occurs.
     */
    open fun onError(context: Context, error: IxmeRioCommonError) {

    }

    /**
     *  User canceled video process.
     */
    open fun onCancel() {

    }
}
