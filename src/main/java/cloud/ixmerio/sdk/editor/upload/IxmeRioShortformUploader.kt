/*
 * Builder that stores upload data and a handler in shared companion fields, then starts the upload
 * activity, which reads those fields instead of receiving them through the intent.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.activity.ComponentActivity

import kotlin.jvm.JvmField

class IxmeRioShortformUploader(private val activity: ComponentActivity) {

    /**
     * Shared by all instances, so the last setter call wins.
     */
    companion object {
        @JvmField
        var data = IxmeRioShortformUploaderData()

        @JvmField
        var handler = IxmeRioShortformUploaderHandler()
    }

    fun setData(data: IxmeRioShortformUploaderData): IxmeRioShortformUploader {
        Companion.data = data
        return this
    }

    fun setHandler(handler: IxmeRioShortformUploaderHandler): IxmeRioShortformUploader {
        Companion.handler = handler
        return this
    }

    fun start() {
        activity.startActivity(IxmeRioShortformUploaderActivity.intent(activity))
    }

}
