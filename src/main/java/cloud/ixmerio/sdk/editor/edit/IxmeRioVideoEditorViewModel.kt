/*
 * A view model for a video edit screen. It reads the chosen video's size and rotation, extracts a
 * first-frame preview and a strip of timeline thumbnails, and tracks a toggleable filter with its
 * intensity. It then encodes the trimmed, cropped and speed-adjusted clip with FFmpegKit. After a
 * successful encode it takes the output's first frame, uploads the video and thumbnail through the
 * uploader service, registers a shortform card, and publishes the result as LiveData. setVideoUri
 * must run first, because thumbnails, preview and encoding all read the stored URI, and the
 * isEncoding flag gates both encoding and cancelEncoding.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build

import androidx.annotation.FloatRange
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isVideoFile
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.common.utils.IxmeRioTimeUtil
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorVideoQuality
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoEditInfo
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoInfo
import cloud.ixmerio.sdk.filter.parser.CGEconfigParser
import cloud.ixmerio.sdk.network.IxmeRioUploaderService
import cloud.ixmerio.sdk.network.request.IxmeRioClip
import cloud.ixmerio.sdk.network.request.IxmeRioShortFormData
import cloud.ixmerio.sdk.network.request.IxmeRioShortformCard
import cloud.ixmerio.sdk.network.request.IxmeRioShortformDetail
import cloud.ixmerio.sdk.network.request.IxmeRioShortformStatus
import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.Level
import com.arthenica.ffmpegkit.ReturnCode

import java.io.File
import java.util.concurrent.Executors

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The lifecycle goes only to the base class, which supplies viewModelScope. The uploader service
 * is used only by createShortform.
 */
class IxmeRioVideoEditorViewModel(
    lifecycle: Lifecycle,
    private val uploaderService: IxmeRioUploaderService,
) : IxmeRioBaseViewModel(lifecycle) {
    /**
     * Set only through setVideoUri. The preview, thumbnail, existence-check and encode paths all
     * read it later.
     */
    internal var _videoUri: Uri? = null
    private val _thumbnailData = MutableLiveData<List<IxmeRioVideoEditInfo>>()
    private val _videoInfo = MutableLiveData<IxmeRioVideoInfo>()
    /**
     * Written only after FFmpeg reports success, so the first element always holds the success
     * return code.
     */
    internal val _encodeResult = MutableLiveData<Pair<Int, IxmeRioEditorResultData?>>()
    /**
     * Percent from 0 to 100, posted with postValue because FFmpeg's statistics callback does not
     * run on the main thread.
     */
    internal val _encodingProgress = MutableLiveData<Int>()
    internal val _isEncoding = MutableLiveData<Boolean>()
    private val _videoExist = MutableLiveData<Boolean>()
    private var _firstFrameBitmap = MutableLiveData<Bitmap>()
    private var _state = MutableLiveData<IxmeRioVideoEditorState>(IxmeRioVideoEditorState.TRIM)

    val videoUri get() = _videoUri
    val thumbnailData: LiveData<List<IxmeRioVideoEditInfo>> get() = _thumbnailData
    val videoInfo: LiveData<IxmeRioVideoInfo> get() = _videoInfo
    val encodeResult: LiveData<Pair<Int, IxmeRioEditorResultData?>> get() = _encodeResult
    val encodingProgress: LiveData<Int> get() = _encodingProgress
    val isEncoding: LiveData<Boolean> get() = _isEncoding
    val videoExist: LiveData<Boolean> get() = _videoExist
    val firstFrameBitmap: LiveData<Bitmap> get() = _firstFrameBitmap
    val state: LiveData<IxmeRioVideoEditorState> get() = _state

    fun setState(state: IxmeRioVideoEditorState) {
        this._state.value = state
    }

    /**
     * The metadata read runs synchronously on the calling thread, while the first-frame extraction
     * is launched in the background.
     */
    fun setVideoUri(context: Context, uri: Uri?) {
        this._videoUri = uri
        getVideoInfo(context, uri)
        initFilterView(context)
    }

    fun setVideoRemoved() {
        _videoExist.value = false
    }

    init {
        _state.value = IxmeRioVideoEditorState.TRIM
    }

    /**
     * An empty string means no filter is selected, and getCommand then adds no blend chain.
     */
    private val _selectedFilterLiveData = MutableLiveData<String>("")

    val selectedFilterLiveData: LiveData<String> get() = _selectedFilterLiveData
    val selectedFilter: String get() = _selectedFilterLiveData.value ?: ""

    /**
     * Acts as a toggle: selecting the current command again clears it. For example, with "A"
     * selected, selectFilter("A") stores and returns "".
     */
    fun selectFilter(command: String): String {
        _selectedFilterLiveData.value =
            if (_selectedFilterLiveData.value == command) "" else command
        return selectedFilter
    }

    private var _selectedIntensity: Float = 0.7f
    val selectedIntensity: Float get() = _selectedIntensity

    /**
     * The FloatRange annotation only documents the range; the value is stored as given, with no
     * clamping.
     */
    fun selectIntensity(@FloatRange(from = 0.0, to = 1.0) intensity: Float): Float {
        _selectedIntensity = intensity
        return intensity
    }

    /**
     * Restores the defaults of intensity 0.7 and no filter.
     */
    fun resetFilter() {
        _selectedIntensity = 0.7f
        _selectedFilterLiveData.value = ""
    }

    // Its threads are shut down once the screen's scope has ended.
    private val thumbnailDispatcher = Executors.newFixedThreadPool(4).asCoroutineDispatcher()
        .also { dispatcher -> viewModelScope.coroutineContext.job.invokeOnCompletion { dispatcher.close() } }
    private var thumbnailsJob: Job? = null
    internal var encodingJob: Job? = null

    /**
     * If no URI is set, or the frame file cannot be decoded, the preview LiveData receives null.
     */
    private fun initFilterView(context: Context) {
        viewModelScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                val uri = _videoUri ?: return@withContext null
                val frameFile = getFirstFrame(context, FFmpegKitConfig.getSafParameterForRead(context, uri))
                BitmapFactory.decodeFile(frameFile.absolutePath)
            }
            _firstFrameBitmap.value = bitmap
        }
    }

    /**
     * The output goes to a fixed name in the cache directory and -y overwrites it. The preview and
     * the encode thumbnail therefore share the same file, and each call replaces the last one.
     */
    internal suspend fun getFirstFrame(context: Context, path: String): File =
        withContext(Dispatchers.IO) {
            val frameFile = File(context.cacheDir, "first_frame.jpg")
            FFmpegKit.execute("-i '$path' -frames:v 1 -y '${frameFile.absolutePath}'")
            frameFile
        }

    /**
     * A missing width, height or rotation key returns early without setting the info. A
     * non-numeric value throws NumberFormatException, which the catch absorbs.
     */
    private fun getVideoInfo(context: Context, uri: Uri?) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)

            // The early returns inside the Triple leave getVideoInfo itself, and the finally block
            // still releases the retriever.
            val (width, height, rotation) = Triple(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: return,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: return,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: return
            )

            _videoInfo.value = IxmeRioVideoInfo(width, height, rotation)
        } catch (e: Exception) {
            // Unreadable metadata leaves the video info unset
        } finally {
            // MediaMetadataRetriever.close() exists only from API 29; older versions release it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                retriever.close()
            } else {
                retriever.release()
            }
        }
    }

    /**
     * Builds one FFmpeg command string that trims by time, crops, scales, retimes video and audio,
     * and optionally blends in the selected filter. The scale argument is passed in as
     * "width:height".
     */
    internal fun getCommand(
        context: Context,
        cropX: Int,
        cropY: Int,
        cropWidth: Int,
        cropHeight: Int,
        isEnabledCrop: Boolean,
        start: Long,
        end: Long,
        currentPlaybackRate: Double,
        volume: Double,
        scale: String,
        outputFile: File,
    ): String {
        val startTimeStr = IxmeRioTimeUtil.encodeConvertTime(start)
        val endTimeStr = IxmeRioTimeUtil.encodeConvertTime(end)
        debugIxmeRioLog("ffmpeg encoding : start=$start, end=$end")

        // 필터가 적용된 경우와 그렇지 않은 경우를 명확히 구분
        val filterCommand = CGEconfigParser.parseCommands(selectedFilter)
        // The blend weights the original frame A by 1 minus the intensity and the filtered frame B
        // by the intensity. At the default of 0.7 that gives about 0.3 and 0.7.
        val alphaCommands = if (filterCommand.isNotEmpty()) {
            "split[original][copy];" +
                    "[copy]$filterCommand[fg];" +
                    "[original][fg]blend=all_mode=overlay:all_expr='A*${1 - selectedIntensity}+B*$selectedIntensity'"
        } else {
            ""
        }
        debugIxmeRioLog(alphaCommands)

        debugIxmeRioLog(filterCommand)
        // A playback rate of 2.0 gives 0.5, which halves every timestamp so the video plays twice
        // as fast. The atempo argument below speeds up the audio by the same rate.
        val ptsFactor = 1f / currentPlaybackRate.toFloat()

        // For the mpeg4 encoder a lower -q:v means higher quality, so MAX uses the best scale and
        // NORMAL the coarsest. The audio scale is the same for all three.
        val qualityCommand = when (IxmeRioVideoEditor.data.outputVideoQuality) {
            IxmeRioVideoEditorVideoQuality.NORMAL -> {
                "-q:v 5 -q:a 4 "
            }
            IxmeRioVideoEditorVideoQuality.HIGH -> {
                "-q:v 3 -q:a 4 "
            }
            IxmeRioVideoEditorVideoQuality.MAX -> {
                "-q:v 1 -q:a 4 "
            }
        }

        val commandBuilder = StringBuilder().apply {
            // Placed before -i, -ss and -to act as input options, so the input is seeked to the
            // trim window rather than decoded from the start.
            append("-ss $startTimeStr -to $endTimeStr ")
            append("-i '${FFmpegKitConfig.getSafParameterForRead(context, videoUri)}' ")
            // Uses three quarters of the cores, capped at 4. Eight cores give 6, capped to 4; two
            // cores give 1.
            val threadCount = try {
                (Runtime.getRuntime().availableProcessors() * 3 / 4).coerceAtMost(4)
            } catch (e: Exception) {
                4
            }

            append("-c:v mpeg4 -threads $threadCount ")
            append(qualityCommand)
            // The output frame rate is forced to 24 fps whatever the source rate.
            append("-r 24 ")
            append("-af \"volume=$volume,atempo=${currentPlaybackRate.toFloat()}\" ")

            append("-filter_complex ")
            // With crop disabled the crop still uses the given size, but anchored at the top-left
            // corner.
            append(if (isEnabledCrop) {
                "\"crop=$cropWidth:$cropHeight:$cropX:$cropY,scale=$scale,"
            } else {
                "\"crop=$cropWidth:$cropHeight:0:0,scale=$scale,"
            })
            // The chain runs crop, scale, then setpts, and the optional split/blend section is
            // appended after another comma.
            append(if (alphaCommands.isNotEmpty()) {
                "setpts=${ptsFactor}*PTS,$alphaCommands"
            } else {
                "setpts=${ptsFactor}*PTS"
            })
            append("\" ")
            append("-y '${outputFile.absolutePath}'")
        }

        return commandBuilder.toString()
    }

    /**
     * Wraps the async FFmpeg session in a suspend call that resumes once, from the completion
     * callback, with the integer return code. suspendCoroutine does not react to Job cancellation,
     * so this call returns only when the FFmpeg session itself ends.
     */
    internal suspend fun encodingTask(
        command: String,
        start: Long, end: Long,
        currentPlaybackRate: Double, isShowingProgressBar: Boolean = true,
    ): Int = suspendCoroutine { continuation ->
        var lastProgress = 0.0
        // Filled in lazily on the first statistics callback. Start 0, end 10000 ms and rate 2.0
        // give 5000 ms of output, so a stats time of 2500 reports 50.
        var totalDuration = 0.0

        FFmpegKit.executeAsync(
            command,
            { session ->
                continuation.resume(session.returnCode.value)
            },
            {
                // Pass
            }, { stats ->
                if (totalDuration == 0.0) {
                    totalDuration = (end - start) / currentPlaybackRate
                }

                // Only a stats time later than the previous one is reported, so progress never
                // moves backwards. It is capped at 100.
                if (stats.time > lastProgress) {
                    val progress = stats.time / totalDuration
                    val percentage = progress * 100
                    val progressInt = min(percentage.toInt(), 100)

                    if (isShowingProgressBar) {
                        debugIxmeRioLog("Encoding task progress: $progress")
                        _encodingProgress.postValue(progressInt)
                    }
                    lastProgress = stats.time
                }
            }
        )
    }

    /**
     * Prints only the codec name of the first video stream. With no output the result is an empty
     * string, and the value is only logged.
     */
    internal suspend fun getCodecName(filePath: String): String =
        suspendCoroutine { continuation ->
            FFprobeKit.executeAsync(
                "-v error -select_streams v:0 -show_entries stream=codec_name -of default=noprint_wrappers=1:nokey=1 '$filePath'",
                { session ->
                    continuation.resume(session.output.orEmpty().trim())
                })
        }

    /**
     * Cancels any earlier request so only the newest set is published. With a range of 0–10000 ms
     * and 5 thumbnails the frames come from 0, 2000, 4000, 6000 and 8000 ms. A count of zero or
     * less yields an empty list.
     */
    fun getThumbnails(context: Context, startPosition: Long, endPosition: Long, thumbnailsCount: Int) {
        thumbnailsJob?.cancel()
        thumbnailsJob = viewModelScope.launch {
            val thumbnails = withContext(thumbnailDispatcher) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(context, _videoUri)
                    // coerceAtLeast(1) prevents division by zero when the count is zero.
                    val interval = (endPosition - startPosition) / thumbnailsCount.coerceAtLeast(1)
                    List(thumbnailsCount.coerceAtLeast(0)) { index ->
                        val position = startPosition + interval * index
                        // Positions are in milliseconds and are multiplied by 1000 because
                        // getFrameAtTime takes microseconds. OPTION_CLOSEST_SYNC returns the
                        // nearest sync frame, and the frame may be null.
                        IxmeRioVideoEditInfo(
                            retriever.getFrameAtTime(position * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        )
                    }
                } finally {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        retriever.close()
                    } else {
                        retriever.release()
                    }
                }
            }
            // Reached only if the job was not cancelled, since withContext checks for cancellation
            // when it returns.
            _thumbnailData.value = thumbnails
        }
    }

    fun checkFileExist(context: Context) {
        viewModelScope.launch {
            _videoExist.value = videoUri.isVideoFile(context)
        }
    }

    /**
     * Does nothing unless an encode is flagged. FFmpegKit.cancel() with no argument cancels every
     * running session, and the flag is cleared at once rather than waiting for the coroutine's
     * finally block.
     */
    fun cancelEncoding() {
        if (isEncoding.value == true) {
            FFmpegKit.cancel()
            encodingJob?.cancel()
            _isEncoding.value = false
        }
    }

    /**
     * A second call while an encode is flagged is ignored. Starting an encode cancels any pending
     * thumbnail job and silences FFmpeg logging.
     */
    fun encoding(
        context: Context,
        cropX: Int,
        cropY: Int,
        cropWidth: Int,
        cropHeight: Int,
        isEnabledCrop: Boolean,
        start: Long,
        end: Long,
        currentPlaybackRate: Double,
        volume: Double,
        outputFile: File,
    ) {
        if (isEncoding.value == true) return
        thumbnailsJob?.cancel()
        FFmpegKitConfig.setLogLevel(Level.AV_LOG_QUIET)
        encodingJob = viewModelScope.launch {
            _isEncoding.value = true
            try {
                val command = getCommand(
                    context,
                    cropX,
                    cropY,
                    cropWidth,
                    cropHeight,
                    isEnabledCrop,
                    start,
                    end,
                    currentPlaybackRate,
                    volume,
                    "$cropWidth:$cropHeight",
                    outputFile
                )
                val returnCode = encodingTask(command, start, end, currentPlaybackRate)
                // On any non-success code the coroutine ends without publishing a result; the
                // finally block still clears the flag.
                if (returnCode != ReturnCode.SUCCESS) return@launch

                debugIxmeRioLog("Encoded codec : ${getCodecName(outputFile.absolutePath)}")
                val thumbnailFile = getFirstFrame(context, outputFile.absolutePath)
                // The output length in milliseconds. A 10000 ms trim at rate 2.0 gives 5000.
                val duration = ((end - start) / currentPlaybackRate).toLong()
                // This can throw IxmeRioCommonError when upload configuration is missing. The
                // exception leaves the coroutine after the finally block resets isEncoding.
                val shortform = createShortform(
                    outputFile.absolutePath,
                    thumbnailFile.absolutePath,
                    cropWidth,
                    cropHeight,
                    duration
                )
                // The remote video URL and poster come from the first card of the response and are
                // null when there are no cards.
                _encodeResult.value = Pair(
                    returnCode,
                    IxmeRioEditorResultData(
                        shortform.shortsId, Uri.fromFile(outputFile),
                        Uri.fromFile(thumbnailFile),
                        shortform.cards?.firstOrNull()?.toNormal()?.originVideoUrl, shortform.cards?.firstOrNull()?.toNormal()?.poster,
                        cropWidth,
                        cropHeight,
                        duration
                    )
                )
            } finally {
                _isEncoding.value = false
            }
        }
    }

    /**
     * Treats an unset flag as not encoding.
     */
    fun isEncodingNow(): Boolean = isEncoding.value ?: false

    /**
     * Initialises the uploader, checks upload availability and requires both an endpoint and a
     * session secret. It then uploads the files and creates a shortform with one video card whose
     * clip spans 0 to the duration. The server's response is returned unchanged.
     */
    internal suspend fun createShortform(
        videoPath: String,
        thumbnailPath: String,
        width: Int,
        height: Int,
        duration: Long
    ): IxmeRioShortformData {
        debugIxmeRioLog("upload thumbnail : $thumbnailPath, videoPath : $videoPath")
        uploaderService.init()
        val uploadAvailability = uploaderService.checkForUploadAvailability()
        val uploaderUrl = uploadAvailability.uploadApiEndpoint
            ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
        val sessionSecret = uploadAvailability.sessionSecret
            ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)

        val uploadResult =
            uploaderService.upload(uploaderUrl, sessionSecret, videoPath, thumbnailPath, width, height, duration)
        // The publish status comes from the editor's shared configuration, not from a parameter.
        val status: IxmeRioShortformStatus = IxmeRioVideoEditor.data.shortformStatus
        val shortFormData = IxmeRioShortformUploadRequest(
            IxmeRioShortFormData(
                "CARD",
                IxmeRioShortformDetail(),
                mutableListOf(
                    IxmeRioShortformCard(
                        "VIDEO",
                        "media",
                        uploadResult.videoId,
                        uploadResult.thumbnailImageUrl,
                        arrayListOf(IxmeRioClip(0, duration))
                    )
                )
            ),
            status
        )
        val response = uploaderService.createShortForm(shortFormData)
        debugIxmeRioLog("Shortform created : $response")
        return response

    }
}
