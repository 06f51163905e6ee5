package cloud.ixmerio.example

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerHandler
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerLocalData
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerUrlData
import cloud.ixmerio.sdk.editor.IxmeRioEditorLocalData
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.IxmeRioImageEditor
import cloud.ixmerio.sdk.editor.IxmeRioImageEditorHandler
import cloud.ixmerio.sdk.editor.IxmeRioShortformEditor
import cloud.ixmerio.sdk.editor.IxmeRioShortformEditorHandler
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorHandler
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploader
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploaderHandler
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import java.io.File

/**
 * An example host app: it sets the SDK's settings, then starts one entry with handlers that print
 * each callback they receive.
 */
class ExampleHostApp(private val activity: ComponentActivity, private val print: (String) -> Unit = ::println) {

    fun start(entry: String, input: String, accessKey: String, serviceUrl: String) {
        IxmeRioCommon.atomicContext.set(activity.applicationContext)
        IxmeRioCommon.accessKey = accessKey
        IxmeRioNetwork.baseUrl = serviceUrl
        val uri = if (input.contains("://")) Uri.parse(input) else Uri.fromFile(File(input))
        when (entry) {
            "video-editor" -> IxmeRioVideoEditor(activity).setHandler(object : IxmeRioVideoEditorHandler() {
                override fun onSuccess(videoEditorActivity: ComponentActivity, result: IxmeRioEditorResultData) = callback("onSuccess", result)
                override fun onEvent(context: Context, command: String, payload: Map<String, Any>) = callback("onEvent", command, payload)
                override fun onError(context: Context, error: IxmeRioCommonError) = callback("onError", error.code, error.message)
                override fun onCancel() = callback("onCancel")
            }).start(IxmeRioEditorLocalData(uri))

            "cover-picker" -> IxmeRioCoverPicker(activity).setHandler(object : IxmeRioCoverPickerHandler() {
                override fun onSuccess(coverPickerActivity: ComponentActivity, result: IxmeRioEditorResultData) = callback("onSuccess", result)
                override fun onEvent(context: Context, command: String, payload: Map<String, Any>) = callback("onEvent", command, payload)
                override fun onError(context: Context, error: IxmeRioCommonError) = callback("onError", error.code, error.message)
                override fun onCancel() = callback("onCancel")
            }).start(if (uri.scheme?.startsWith("http") == true) IxmeRioCoverPickerUrlData(input) else IxmeRioCoverPickerLocalData(uri))

            "image-editor" -> IxmeRioImageEditor(activity).setHandler(object : IxmeRioImageEditorHandler() {
                override fun onSuccess(result: IxmeRioEditorResultData) = callback("onSuccess", result)
                override fun onEvent(context: Context, command: String, payload: Map<String, Any>) = callback("onEvent", command, payload)
                override fun onError(error: IxmeRioCommonError) = callback("onError", error.code, error.message)
                override fun onCancel() = callback("onCancel")
            }).start(IxmeRioEditorLocalData(uri))

            "uploader" -> IxmeRioShortformUploader(activity).setHandler(object : IxmeRioShortformUploaderHandler() {
                override fun onSuccess(uploaderActivity: ComponentActivity) = callback("onSuccess")
                override fun onEvent(context: Context, command: String, payload: Map<String, Any>) = callback("onEvent", command, payload)
                override fun onPlayPreview(uploaderActivity: ComponentActivity, data: IxmeRioShortformData) = callback("onPlayPreview", data)
                override fun onOpenCoverPicker(uploaderActivity: ComponentActivity, data: IxmeRioShortformData) = callback("onOpenCoverPicker", data)
                override fun onError(context: Context, error: IxmeRioCommonError) = callback("onError", error.code, error.message)
                override fun onCancel() = callback("onCancel")
            }).start()

            "shortform-editor" -> IxmeRioShortformEditor(activity).setHandler(object : IxmeRioShortformEditorHandler() {
                override fun onEvent(context: Context, command: String, payload: Map<String, Any>) = callback("onEvent", command, payload)
                override fun onSuccess(activity: ComponentActivity) = callback("onSuccess")
                override fun onError(context: Context, error: IxmeRioCommonError) = callback("onError", error.code, error.message)
                override fun onCancel() = callback("onCancel")
            }).start()

            else -> throw IllegalArgumentException("unknown entry $entry")
        }
    }

    private fun callback(name: String, vararg values: Any?) = print("callback: $name ${values.joinToString(" ")}")
}
