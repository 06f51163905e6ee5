/*
 * Backs a cover picker screen by turning a video path into a local Uri for fileLiveData, either a
 * cached copy, a fresh download or a Uri the caller already holds. It then uploads a chosen
 * thumbnail and emits the server response paired with that thumbnail's Uri. progress is true only
 * while an upload runs, and close tells the observer to dismiss the picker after a failed load.
 * Errors go to IxmeRioCoverPicker.handler.
 */
package cloud.ixmerio.sdk.editor.cover

import android.content.Context
import android.net.Uri
import androidx.core.net.toFile
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.isVideoFile
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.network.IxmeRioNetworkDownloaderService
import cloud.ixmerio.sdk.network.IxmeRioUploaderService
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class IxmeRioCoverPickerViewModel(
    lifecycle: Lifecycle,
    private val downloaderService: IxmeRioNetworkDownloaderService,
    private val uploaderService: IxmeRioUploaderService
): IxmeRioBaseViewModel(lifecycle) {

    private val _fileLiveData = MutableLiveData<Uri>()
    val fileLiveData: LiveData<Uri> get() = _fileLiveData

    private val _updateThumbnail = MutableLiveData<Pair<Uri, IxmeRioShortformData>>()
    val updateThumbnail: LiveData<Pair<Uri, IxmeRioShortformData>> = _updateThumbnail

    private val _progress = MutableLiveData<Boolean>()
    val progress: LiveData<Boolean> = _progress

    private val _close = MutableLiveData<Boolean>()
    val close: LiveData<Boolean> get() = _close

    /**
     * Only the latest download is kept, so calling downloadFile twice leaves cancelDownload able
     * to stop only the second one.
     */
    private var downloadJob: Job? = null
    /**
     * Set when updateThumbnail starts and cleared in its finally block.
     */
    private val updateThumbnailLock = AtomicBoolean(false)

    fun downloadFile(context: Context, path: String) {
        downloadJob = viewModelScope.launch {
            try {
                // The cache name is the path's last segment, so "videos/a.mp4" maps to a.mp4. A
                // path with no segment falls back to the current millis, a name that will not
                // match an earlier cached copy.
                val file = File(IxmeRioCommon.getCacheDirectory(context).absolutePath,
                    Uri.parse(path).lastPathSegment ?: System.currentTimeMillis().toString()
                )
                // Reuse the cached copy when it is already a valid video, otherwise download it
                val isVideo = Uri.fromFile(file).isVideoFile(context)
                _fileLiveData.value = if (isVideo) {
                    Uri.fromFile(file)
                } else {
                    Uri.fromFile(downloaderService.download(path))
                }
            } catch (e: Exception) {
                // Any failure closes the picker, including the CancellationException thrown when
                // cancelDownload interrupts the download; only IxmeRioCommonError reaches the
                // handler.
                _close.value = true
                if(e is IxmeRioCommonError){
                    IxmeRioCoverPicker.handler.onError(context, e)
                }
            }
        }
    }

    fun getLocalFile(context: Context, uri: Uri) {
        viewModelScope.launch {
            try {
                _fileLiveData.value = uri
            } catch (e: Exception) {
                _close.value = true
                if(e is IxmeRioCommonError){
                    IxmeRioCoverPicker.handler.onError(context, e)
                }
            }
        }
    }

    fun cancelDownload() {
        // Does nothing when no download has been started.
        downloadJob?.cancel()
    }

    fun updateThumbnail(context: Context, thumbnailUri: Uri, shortsId: String) {
        // getAndSet returns the previous value, so a call made while an upload is running returns
        // at once instead of starting a second upload.
        if(updateThumbnailLock.getAndSet(true)){
            return
        }

        uploaderService.init()
        _progress.value = true

        viewModelScope.launch {
            try{
                // toFile accepts only file-scheme Uris. Any other scheme throws, and the catch
                // reports that as FAILED_COVER_ENCODING.
                _updateThumbnail.value = Pair(thumbnailUri, uploaderService.updateThumbnail(IxmeRioCommon.accessKey, thumbnailUri.toFile(), shortsId))
            }catch (e : Exception){
                // Cancellation is not reported. Exceptions that are not IxmeRioCommonError are
                // wrapped before reaching the handler.
                if(e !is CancellationException){
                    IxmeRioCoverPicker.handler.onError(context, e as? IxmeRioCommonError ?: IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_COVER_ENCODING))
                }
            }finally {
                // Runs after success, failure or cancellation, so the lock is released and the
                // spinner hidden, and a later call can upload again.
                updateThumbnailLock.set(false)
                _progress.value = false
            }
        }
    }

    fun refresh() {
        // Reassigning the current value makes observers receive it again. Before any Uri is set,
        // this sends them null.
        _fileLiveData.value = _fileLiveData.value
    }

}
