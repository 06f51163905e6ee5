/*
 * Builder-style entry point that stores settings and callbacks in shared companion fields, then
 * shows an image editing dialog for the URI passed to start.
 */
package cloud.ixmerio.sdk.editor

import androidx.activity.ComponentActivity
import cloud.ixmerio.sdk.editor.edit.IxmeRioImageEditorDialog

class IxmeRioImageEditor(private val activity: ComponentActivity) {
    private var dialog: IxmeRioImageEditorDialog? = null

    fun setData(data: IxmeRioImageEditorData): IxmeRioImageEditor {
        // Writes the companion field, so the value is shared by every instance rather than kept
        // per editor.
        IxmeRioImageEditor.data = data
        return this
    }

    fun setHandler(handler: IxmeRioImageEditorHandler): IxmeRioImageEditor {
        IxmeRioImageEditor.handler = handler
        return this
    }

    fun start(data: IxmeRioEditorBaseData) {
        // Ignores a repeated start while the dialog from an earlier call is still showing.
        if (dialog?.isShowing == true) return

        // A null uri ends the call without creating a dialog.
        val uri = data.uri ?: return
        dialog = IxmeRioImageEditorDialog(activity, activity, uri)
        dialog?.show()
    }

    companion object {
        const val CONST_EDIT_RESULT = "const_edit_result"

        @JvmField
        var data: IxmeRioImageEditorData = IxmeRioImageEditorData()

        @JvmField
        var handler: IxmeRioImageEditorHandler = IxmeRioImageEditorHandler()

    }
}
