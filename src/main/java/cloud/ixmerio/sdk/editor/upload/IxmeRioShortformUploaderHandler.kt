/*
 * Callback base for the shortform uploader. Every method has an empty body, so a subclass
 * overrides only the events it handles and the rest do nothing. @Keep stops code shrinkers from
 * removing or renaming it.
 */
package cloud.ixmerio.sdk.editor.upload

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
open class IxmeRioShortformUploaderHandler {

    open fun onSuccess(uploaderActivity: ComponentActivity) { }

    /**
     * The payload defaults to an empty map and is never null.
     */
    open fun onEvent(context: Context, command: String, payload: Map<String, Any> = mapOf()) { }

    open fun onOpenVideoEditor(uploaderActivity: ComponentActivity, messenger: IxmeRioShortformUploaderMessenger) { }

    open fun onPlayPreview(uploaderActivity: ComponentActivity, data: IxmeRioShortformData) { }

    open fun onOpenCoverPicker(uploaderActivity: ComponentActivity, data: IxmeRioShortformData) { }

    open fun onError(context: Context, error: IxmeRioCommonError) { }

    open fun onCancel() { }

}
