/*
 * Runs one video export as a callable object that works against the view model's state. It marks
 * encoding as started and builds an ffmpeg command from the crop, trim, speed and volume settings.
 * It runs that command, then checks the output by extracting its first frame, and re-encodes at
 * the 720, 480 and 360 presets if no frame comes out. On success it may create a shortform, then
 * publishes the return code with local and remote result data to _encodeResult. Failures either
 * publish -1 paired with null or are reported to the editor handler with nothing published, and
 * the encoding flag is cleared on every exit.
 */
package cloud.ixmerio.sdk.editor.edit

import android.content.Context
import android.net.Uri

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getSize
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorResolution
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

import com.arthenica.ffmpegkit.FFmpegKitConfig

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Encodes the trimmed, optionally cropped clip into outputFile, extracts a cover frame, optionally
 * creates a shortform, and publishes (returnCode, data) or -1 to _encodeResult.
 */
class IxmeRioVideoEditorViewModelEncoding(
    private val viewModel: IxmeRioVideoEditorViewModel,
    private val context: Context,
    private val cropWidth: Int,
    private val cropHeight: Int,
    private val cropX: Int,
    private val cropY: Int,
    private val isEnabledCrop: Boolean,
    private val start: Long,
    private val end: Long,
    private val currentPlaybackRate: Double,
    private val volume: Double,
    private val outputFile: File,
) {
    /**
     * Suspends until the whole export ends; callers see the outcome only through _isEncoding,
     * _encodingProgress and _encodeResult, since nothing is returned.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            viewModel._isEncoding.setValue(true)
            viewModel._encodingProgress.setValue(0) // 초기화

            // Any exception thrown while probing the codec, building the command or running it
            // becomes null here, and that null is published as -1 just below.
            var returnCode = runCatching {
                val arguments = FFmpegKitConfig.getSafParameterForRead(context, viewModel._videoUri)
                val originalCodecName = viewModel.getCodecName(arguments)
                // Sources whose codec name contains "mpeg4" are held to the 720 preset, and every
                // other source uses the configured output resolution.
                val defaultFfmpegResolution = if (originalCodecName.contains("mpeg4")) {
                    IxmeRioVideoEditorResolution.RESOLUTION_720
                } else {
                    IxmeRioVideoEditor.data.outputResolution
                }.value
                // A portrait crop fixes the width and lets ffmpeg derive the height with -1,
                // keeping the aspect ratio; otherwise the height is fixed. For example, a
                // 1080x1920 crop with preset value V gives "V:-1".
                val finalResolution =
                    if (cropWidth < cropHeight) "$defaultFfmpegResolution:-1" else "-1:$defaultFfmpegResolution"

                val command = viewModel.getCommand(
                    context,
                    cropX, cropY, cropWidth, cropHeight, isEnabledCrop, start, end,
                    currentPlaybackRate, volume, finalResolution, outputFile
                )

                debugIxmeRioLog("ffmpeg command >> $command")

                // The value this returns becomes returnCode, and a null return takes the same -1
                // path as a thrown exception.
                viewModel.encodingTask(command, start, end, currentPlaybackRate)
            }.getOrNull()

            if (returnCode == null) {
                viewModel._encodeResult.setValue(-1 to null)
                return
            }

            // Without a readable first frame, re-encode at lower resolutions until one yields a frame
            if (viewModel.getFirstFrame(
                    context,
                    outputFile.absolutePath
                ) == null
            ) {
                // Each attempt overwrites the same outputFile. The loop stops at the first attempt
                // whose file yields a frame and takes that attempt's code, which is null if the
                // run threw but still left a readable frame. If no attempt yields a frame,
                // returnCode keeps the first run's value and the cover check further down fails.
                for (targetResolution in listOf(
                    IxmeRioVideoEditorResolution.RESOLUTION_720,
                    IxmeRioVideoEditorResolution.RESOLUTION_480,
                    IxmeRioVideoEditorResolution.RESOLUTION_360,
                )) {
                    val fallbackResolution = if (cropWidth < cropHeight) "${targetResolution.value}:-1" else "-1:${targetResolution.value}"
                    val fallbackCommand = viewModel.getCommand(
                        context,
                        cropX, cropY, cropWidth, cropHeight, isEnabledCrop, start, end,
                        currentPlaybackRate, volume, fallbackResolution, outputFile
                    )
                    val fallbackReturnCode = runCatching {
                        debugIxmeRioLog("ffmpeg command >> $fallbackCommand")
                        // Unlike the first run, the fallback runs pass false as an extra argument.
                        viewModel.encodingTask(fallbackCommand, start, end, currentPlaybackRate, false)
                    }.getOrNull()
                    if (viewModel.getFirstFrame(context, outputFile.absolutePath) != null) {
                        returnCode = fallbackReturnCode
                        break
                    }
                }
            }

            // This can only be null here when a fallback threw but its file still gave a frame.
            if (returnCode == null) {
                viewModel._encodeResult.setValue(-1 to null)
                return
            }

            //인코딩 완료
            val videoUri = Uri.fromFile(outputFile)

            // The frame is extracted once more, and this extraction's result is the cover that
            // gets used.
            val firstFrameFile = viewModel.getFirstFrame(context, outputFile.absolutePath)

            // The cover failure goes only to the handler; the method returns without publishing to
            // _encodeResult, while finally still clears the encoding flag.
            if (firstFrameFile == null) {
                IxmeRioVideoEditor.handler.onError(context,
                    IxmeRioCommonError(
                        IxmeRioCommonErrorData.FAILED_COVER_ENCODING
                    )
                )
                return
            }
            val coverUri = Uri.fromFile(firstFrameFile)

            // The size is read from the encoded file, so it reflects the scaled output rather than
            // the crop.
            val videoSize = videoUri.getSize(context)

            // A null path in either Elvis branch reports the matching error and exits invoke, so
            // no result is published.
            val shortform: IxmeRioShortformData? = if(IxmeRioVideoEditor.data.isCreatedShortform){
                try {
                    // The duration is the trim length divided by the playback rate. For example,
                    // start 10000 and end 40000 at rate 2.0 give 15000, in the same units as start
                    // and end.
                    viewModel.createShortform(
                        videoPath = videoUri.path ?: return IxmeRioVideoEditor.handler.onError(context,
                            IxmeRioCommonError(
                                IxmeRioCommonErrorData.FAILED_VIDEO_ENCODING
                            )),
                        thumbnailPath = coverUri.path ?: return IxmeRioVideoEditor.handler.onError(context,
                            IxmeRioCommonError(
                                IxmeRioCommonErrorData.FAILED_COVER_ENCODING
                            )),
                        width = videoSize.width,
                        height = videoSize.height,
                        duration = ((end - start) / currentPlaybackRate).toLong()
                    )
                } catch (e: Exception) {
                    // Any failure but a cancellation reaches the handler, other exceptions as
                    // FAILED_VIDEO_ENCODING; no encode result is published.
                    if(e !is CancellationException){
                        IxmeRioVideoEditor.handler.onError(context,
                            e as? IxmeRioCommonError ?: IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_VIDEO_ENCODING))
                    }
                    // Returning here leaves _encodeResult unchanged for this export.
                    return
                }
            }else {
                null
            }


            // The remote URLs come from the first card's normal form and are null when there is no
            // shortform or it has no cards.
            viewModel._encodeResult.setValue(
                returnCode to IxmeRioEditorResultData(
                    shortsId = shortform?.shortsId,
                    localVideoUri = videoUri,
                    localCoverImageUri = coverUri,
                    remoteOriginVideoUrl = shortform?.cards?.firstOrNull()?.toNormal()?.originVideoUrl,
                    remoteCoverImageUrl = shortform?.cards?.firstOrNull()?.toNormal()?.poster,
                    width =  videoSize.width,
                    height = videoSize.height,
                    duration = ((end - start) / currentPlaybackRate).toLong()
                )
            )
        } catch (e: Exception) {
            // An exception outside the handled steps publishes -1 with no data.
            viewModel._encodeResult.setValue(-1 to null)
        } finally {
            // This runs on every exit, including the early returns above.
            viewModel._isEncoding.setValue(false)
        }
    }
}
