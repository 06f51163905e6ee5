/*
 * Pushes an upload progress value to the activity's progress bar unchanged.
 */
package cloud.ixmerio.sdk.editor.cover

internal class IxmeRioCoverPickerActivityUploadProgress(
    private val activity: IxmeRioCoverPickerActivity,
    private val progress: Int
) {
    suspend operator fun invoke() {
        activity.progressBar.setProgress(progress)
    }
}
