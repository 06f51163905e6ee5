/*
 * Creates a new cover picker view model on each call from the activity's lifecycle, downloader and
 * uploader services.
 */
package cloud.ixmerio.sdk.editor.cover

internal class IxmeRioCoverPickerActivityViewModelProvider(private val activity: IxmeRioCoverPickerActivity) :
    () -> IxmeRioCoverPickerViewModel{
    override fun invoke(): IxmeRioCoverPickerViewModel {
        return IxmeRioCoverPickerViewModel(activity.lifecycle, activity.downloaderService, activity.uploaderService)
    }
}
