/*
 * Acts as a factory function that builds the editor view model from the activity's lifecycle and a
 * new uploader service.
 */
package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.network.IxmeRioUploaderServiceImpl

internal class IxmeRioVideoEditorViewModelInitializer(private val activity : IxmeRioVideoEditorActivity) : () -> IxmeRioVideoEditorViewModel {
    override fun invoke(): IxmeRioVideoEditorViewModel {
        return IxmeRioVideoEditorViewModel(activity.lifecycle, IxmeRioUploaderServiceImpl({
            // The upload progress callback only logs the percentage.
            debugIxmeRioLog("Upload editor progress >> ${it}%")
        }))
    }

}
