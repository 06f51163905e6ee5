/*
 * Turns one still image into a short MP4 clip with FFmpeg, uploads it with a thumbnail, registers
 * it as a one-card shortform, and reports the outcome to `IxmeRioImageEditor.handler` while
 * showing encoding progress. `onCreate` starts `encoding`, which measures the image and builds the
 * command, then `encodeVideo` runs it through `encodingTask`. On success, `encodeVideo` extracts a
 * first-frame thumbnail with `getFirstFrame` and calls `createShortform`. Results travel through
 * LiveData fields observed on the outside `lifecycleOwner`, so those observers are removed when
 * the dialog leaves the window. Coroutines also run in that owner's scope, not in one owned by the
 * dialog.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioBaseDialog
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.IxmeRioImageEditor
import cloud.ixmerio.sdk.editor.views.IxmeRioEditorProgressView
import cloud.ixmerio.sdk.network.IxmeRioUploaderServiceImpl
import cloud.ixmerio.sdk.network.request.IxmeRioClip
import cloud.ixmerio.sdk.network.request.IxmeRioShortFormData
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCard
import cloud.ixmerio.sdk.network.request.IxmeRioShortformDetail
import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.Level
import com.arthenica.ffmpegkit.LogCallback
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.StatisticsCallback
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * `uri` is the source image, read both through the content resolver and through FFmpeg's SAF
 * parameter; `lifecycleOwner` supplies the coroutine scope and the observer lifecycle.
 */
class IxmeRioImageEditorDialog(
    context: Context,
    internal val lifecycleOwner: LifecycleOwner,
    internal val uri: Uri
) : IxmeRioBaseDialog(context) {

    /**
     * Resolved on first use, which must come after `setContentView` in `onCreate`, or the lookup
     * finds no view.
     */
    private val progress by lazy { findViewById<IxmeRioEditorProgressView>(R.id.encodingProgress) }

    /**
     * Upload progress percentages are only logged, not shown in the progress view.
     */
    private val uploaderService = IxmeRioUploaderServiceImpl {
        debugIxmeRioLog("Upload editor progress >> $it%")
    }

    /**
     * Written with `postValue` from FFmpeg's statistics callback, which is not the main thread.
     */
    internal val _encodingProgress = MutableLiveData<Int>()
    private val _isEncoding = MutableLiveData<Boolean>()
    /**
     * Pairs the FFmpeg return code with the upload result; the second part is null unless encoding
     * and upload both succeeded.
     */
    private val _encodeResult = MutableLiveData<Pair<Int, IxmeRioEditorResultData?>>()
    /**
     * Set once the output file exists; the success branch of the result observer requires it to be
     * non-null.
     */
    private var encodeUri: Uri? = null

    /**
     * Guards `encoding` so a second call returns before creating another output file or FFmpeg
     * session.
     */
    private val isEncodingLock = AtomicBoolean(false)

    init {
        // The dialog stays until a result or a reported failure dismisses it; back and outside
        // taps are ignored.
        setCancelable(false)
    }

    private suspend fun encoding() {
        // `getAndSet` returns the previous value, so only the first caller sees false and
        // proceeds.
        if (isEncodingLock.getAndSet(true)) return
        val file = withContext(Dispatchers.IO) {
            File(
                IxmeRioCommon.getCacheDirectory(context),
                "/${System.currentTimeMillis()}.mp4"
            ).apply {
                createNewFile()
                // The authority must match a FileProvider declared by the host app; otherwise this
                // throws, and `onCreate`'s catch only logs it.
                encodeUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.provider",
                    this
                )
            }
        }

        FFmpegKitConfig.setLogLevel(Level.AV_LOG_QUIET)
        // Gives FFmpeg a readable path for a content URI it could not open directly.
        val photoPath = FFmpegKitConfig.getSafParameterForRead(this.context, uri)
        val savePath = file.absolutePath
        // Source image decoded with its EXIF rotation applied, only to read its orientation
        val bitmap = withContext(Dispatchers.IO) {
            // Each read opens a fresh stream, because decoding consumes the first one and
            // `ExifInterface` needs its own.
            val decoded = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            val orientation = context.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
            // Rotating makes the width and height match how the photo is viewed, e.g. a 4000x3000
            // image tagged ROTATE_90 becomes 3000x4000.
            decoded?.let { rotateBitmap(it, exifOrientationToDegrees(orientation)) }
        }
        // A failed decode gives 0x0, which falls to the landscape branch of `sizeConfig`.
        val width = bitmap?.width ?: 0
        val height = bitmap?.height ?: 0
        bitmap?.recycle()
        val videoSize = IxmeRioImageEditor.data.resolution.value.toInt()
        // Fixes the short side to `videoSize` and lets FFmpeg keep the aspect ratio: 1080x1920
        // with 720 gives "720:-1", 1920x1080 gives "-1:720", and a square image takes the second
        // form.
        val sizeConfig = if (width < height) "${videoSize}:-1" else "-1:${videoSize}"
        // Uses three quarters of the cores, capped at 4: 8 cores give 6 then 4, 4 cores give 3,
        // and 2 cores give 1.
        val encodingThreadCount = try {
            min(
                (Runtime.getRuntime().availableProcessors() * 3) / 4,
                4
            )
        } catch (e: Exception) {
            4
        }
        // With a `videoDuration` of 5000 this reads the image at one frame per 5.0 seconds and
        // cuts the output at 5.0 seconds, so the single image fills the whole clip.
        val encodeCommand = "-framerate 1/${IxmeRioImageEditor.data.videoDuration / 1000.0} -i '$photoPath' -t ${IxmeRioImageEditor.data.videoDuration / 1000.0} -c:v mpeg4 -threads $encodingThreadCount -q:v 1 -q:a 4 -filter_complex scale=$sizeConfig -y '$savePath'"

        lifecycleOwner.lifecycleScope.launch {
            encodeVideo(encodeCommand, file, savePath)
        }
    }

    private fun encodeVideo(
        encodeCommand: String,
        file: File,
        savePath: String
    ) {
        lifecycleOwner.lifecycleScope.launch {
            // An exception here maps to CANCEL, which the result observer treats as no outcome.
            val returnCode = try {
                encodingTask(encodeCommand, IxmeRioImageEditor.data.videoDuration)
            } catch (e: Exception) {
                errorIxmeRioLog(e)
                ReturnCode.CANCEL
            }
            if (returnCode == ReturnCode.SUCCESS) {
                // Runs only after FFmpeg reports SUCCESS, so the output file is complete before
                // frames are read from it.
                val firstFrame = withContext(Dispatchers.IO) {
                    getFirstFrame(this@IxmeRioImageEditorDialog.context, savePath)
                }
                val bitmap = withContext(Dispatchers.IO) {
                    BitmapFactory.decodeFile(firstFrame.absolutePath)
                }
                // Upload errors, including a missing endpoint or session secret, reach the handler
                // and close the dialog; a cancelled scope reports nothing.
                runCatching {
                    createShortform(
                        file.absolutePath,
                        firstFrame.absolutePath,
                        bitmap?.width ?: 0,
                        bitmap?.height ?: 0,
                        IxmeRioImageEditor.data.videoDuration
                    )
                }.onSuccess {
                    withContext(Dispatchers.IO) {
                        file.delete()
                        firstFrame.delete()
                    }
                    // Set with `value` rather than `postValue` because the lifecycle scope resumes
                    // on the main thread.
                    _encodeResult.value = returnCode to IxmeRioEditorResultData(
                        it.shortsId, Uri.fromFile(file), Uri.fromFile(firstFrame),
                        it.cards?.firstOrNull()?.toNormal()?.originVideoUrl, it.cards?.firstOrNull()?.toNormal()?.poster,
                        bitmap?.width ?: 0, bitmap?.height ?: 0, IxmeRioImageEditor.data.videoDuration
                    )
                }.onFailure {
                    if (it is CancellationException) return@onFailure
                    errorIxmeRioLog(it)
                    // Errors that are not already `IxmeRioCommonError`, such as network
                    // exceptions, are reported as FAILED_ENCODING.
                    IxmeRioImageEditor.handler.onError(it as? IxmeRioCommonError ?: IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_ENCODING))
                    dismiss()
                }
            } else {
                // Any non-success code, including CANCEL, is forwarded with no result, and the
                // observer decides how to react.
                _encodeResult.value = returnCode to null
            }
        }
    }


    private suspend fun encodingTask(
        encodeCommand: String,
        videoDuration: Long,
    ): Int {
        // Suspends until FFmpeg's completion callback delivers the session's return code, which
        // resumes the coroutine once.
        return suspendCoroutine { continuation ->
            var beforeTime = 0.0
            var currentTime = 0.0

            FFmpegKit.executeAsync(
                encodeCommand,
                FFmpegSessionCompleteCallback { session ->
                    continuation.resume(session.returnCode.value)
                },
                LogCallback { },
                StatisticsCallback { statistics ->
                    currentTime = statistics.time
                    // Skips statistics whose time has not changed, so repeated reports post no
                    // duplicate progress.
                    if (currentTime != beforeTime) {
                        beforeTime = currentTime
                        // Converts elapsed time into a percentage of the clip length, e.g. a time
                        // of 2500 against a duration of 5000 posts 50.
                        _encodingProgress.postValue((currentTime / videoDuration * 100).toInt())
                    }
                }
            )
        }
    }

    private suspend fun getFirstFrame(context: Context, filepath: String): File = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(filepath)
            // Takes the frame at time zero; if none is returned, the thumbnail file is left empty
            // and later decodes to a null bitmap, giving 0x0 sizes.
            val frame = retriever.getFrameAtTime(0)
            // A millisecond timestamp names the file, as it does for the video in `encoding`.
            File(IxmeRioCommon.getCacheDirectory(context), "/${System.currentTimeMillis()}.jpg").also { thumbnail ->
                thumbnail.outputStream().use { frame?.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                frame?.recycle()
            }
        } finally {
            // Releases the retriever even when `setDataSource` or frame extraction throws.
            retriever.release()
        }
    }

    private suspend fun createShortform(
        videoPath: String,
        thumbnailPath: String,
        width: Int,
        height: Int,
        duration: Long
    ): IxmeRioShortformData {
        debugIxmeRioLog("upload thumbnail : $thumbnailPath, videoPath : $videoPath")
        // Calls must run in this order: initialise, ask for an upload endpoint and session secret,
        // upload both files, then create the shortform from the returned ids.
        uploaderService.init()
        val uploadCheck = uploaderService.checkForUploadAvailability()
        val uploadApiEndpoint = uploadCheck.uploadApiEndpoint ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
        val uploadSessionToken = uploadCheck.sessionSecret ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)

        val uploadResult = uploaderService.upload(
            uploadApiEndpoint,
            uploadSessionToken,
            videoPath,
            thumbnailPath,
            width,
            height,
            duration
        )

        val shortFormDetail = IxmeRioShortformDetail()
        val videoId = uploadResult.videoId
        val thumbnailImageUrl = uploadResult.thumbnailImageUrl
        // One clip spanning from 0 to the full duration, so the card plays the entire video.
        val cardClips =
            IxmeRioClip(0, duration).let { arrayListOf(it) }
        val card = IxmeRioShortformCard(
            resourceType = "VIDEO",
            descriptionPosition = "media",
            mediaId = videoId,
            mediaUrl = thumbnailImageUrl,
            clips = cardClips
        )
        val cards = mutableListOf(card)
        val shortFormData = IxmeRioShortFormData(type = "CARD", shortformDetail = shortFormDetail, cards = cards)
        val shortFormUploadRequest = IxmeRioShortformUploadRequest(data = shortFormData)
        // The created shortform's id and first card supply the result URLs in `encodeVideo`.
        return uploaderService.createShortForm(shortFormUploadRequest).also {
            debugIxmeRioLog("Shortform created : $it")
        }
    }

    /**
     * Only the three pure rotations map to degrees; normal, flipped, transposed, and unknown
     * values give 0, so no rotation is applied.
     */
    internal fun exifOrientationToDegrees(exifOrientation: Int): Int {
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    internal fun rotateBitmap(bitmap: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())

        // Filtering smooths the rotated pixels; with 0 degrees the matrix is the identity.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_editor_image_edit_ixmerio)
        // Fills the screen with a transparent, undimmed window, so only the layout's own views are
        // visible.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        // Encoding starts before the observers below are registered; LiveData keeps its latest
        // value, so an early result still reaches them.
        lifecycleOwner.lifecycleScope.launch {
            try {
                encoding()
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }
        }

        /**
         * SET OBSERVER
         * */

        _isEncoding.observe(lifecycleOwner) {
            progress.isVisible = it
        }

        _encodingProgress.observe(lifecycleOwner) {
            progress.setProgress(it)
        }

        // A failed encode posts no result; it is reported, and the dialog, which cannot be
        // cancelled, closes.
        _encodeResult.observe(lifecycleOwner) { (returnCode, result) ->
            when (returnCode) {
                // Success is reported only when both the output URI and the uploaded result exist;
                // otherwise an error is sent without dismissing.
                ReturnCode.SUCCESS -> {
                    if (encodeUri != null && result != null) {
                        IxmeRioImageEditor.handler.onSuccess(result)
                        dismiss()
                    } else {
                        IxmeRioImageEditor.handler.onError(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_ENCODING))
                    }
                }
                // Reached when the session was cancelled or when an exception interrupted
                // encoding.
                ReturnCode.CANCEL -> {
                    // nothing
                }
                else -> {
                    // Other FFmpeg failure codes are reported as FAILED_ENCODING, and the dialog
                    // closes.
                    IxmeRioImageEditor.handler.onError(IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_ENCODING))
                    dismiss()
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The observers are bound to the outside owner, which can outlive this dialog, so they are
        // removed here so they stop touching its views.
        _isEncoding.removeObservers(lifecycleOwner)
        _encodingProgress.removeObservers(lifecycleOwner)
        _encodeResult.removeObservers(lifecycleOwner)
    }
}
