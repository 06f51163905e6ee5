/*
 * Runs the flow for adding a shortform. start opens the uploader, and the uploader's handler sends
 * its events, errors, cancels and successes on to one handler held in the companion object. The
 * same uploader handler answers requests to open a video editor, a cover picker or a preview. In
 * the video path the user picks a video, the video editor edits it, the cover picker sets a cover,
 * and then the messenger uploads the resulting shorts id. The setters write into data held on the
 * other component classes, so they affect every instance and should be called before start.
 */
package cloud.ixmerio.sdk.editor

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.editor.dialog.IxmeRioShortformPreviewDialog
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploader
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploaderData
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploaderHandler
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploaderMessenger
import cloud.ixmerio.sdk.network.request.IxmeRioShortformStatus
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import java.util.concurrent.atomic.AtomicBoolean

@Keep
class IxmeRioShortformEditor(private val activity: ComponentActivity) {

    companion object {
        const val CONST_UPLOAD_RESULT = "const_upload_result"
        private const val KEY_IXMERIO_SHORTFORM_EDITOR_VISUAL_MEDIA = "key_ixmerio_shortform_editor_visual_media"

        /**
         * The handler lives in the companion object, so every instance shares it. Callbacks read
         * it through getHandler when they fire, so a later setHandler call also redirects flows
         * that are already running.
         */
        @JvmField
        internal var handler: IxmeRioShortformEditorHandler = IxmeRioShortformEditorHandler()
    }

    /**
     * Allows only one video picker launch at a time. compareAndSet takes it in onOpenVideoEditor,
     * and the picker callback releases it.
     */
    private val videoEditorLock = AtomicBoolean(false)

    internal fun getHandler(): IxmeRioShortformEditorHandler = handler

    /**
     * Passes the uploader's current shared data to a new uploader and starts it. Every callback
     * below first runs the base class behaviour and then forwards to the shared handler where it
     * applies.
     */
    private fun showAddShortform() {
        IxmeRioShortformUploader(activity).setData(
            IxmeRioShortformUploader.data
        ).setHandler(object : IxmeRioShortformUploaderHandler() {
            override fun onEvent(context: Context, command: String, payload: Map<String, Any>) {
                super.onEvent(context, command, payload)
                getHandler().onEvent(context, command, payload)
            }

            override fun onError(context: Context, error: IxmeRioCommonError) {
                super.onError(context, error)
                getHandler().onError(context, error)
            }

            override fun onCancel() {
                super.onCancel()
                getHandler().onCancel()
            }

            override fun onSuccess(uploaderActivity: ComponentActivity) {
                super.onSuccess(uploaderActivity)
                getHandler().onSuccess(uploaderActivity)
            }

            override fun onOpenVideoEditor(
                uploaderActivity: ComponentActivity,
                messenger: IxmeRioShortformUploaderMessenger
            ) {
                super.onOpenVideoEditor(uploaderActivity, messenger)
                // If a picker is already open the request is dropped without any callback, so a
                // second tap does not stack pickers.
                if (!videoEditorLock.compareAndSet(false, true)) return

                // Registers the result callback under the fixed key in the uploader activity's
                // registry and launches the picker at once, limited to videos.
                uploaderActivity.activityResultRegistry.register(
                    KEY_IXMERIO_SHORTFORM_EDITOR_VISUAL_MEDIA,
                    ActivityResultContracts.PickVisualMedia()
                ) { uri ->
                    if (uri != null) {
                        val videoEditor = IxmeRioVideoEditor(uploaderActivity)

                        // apply changes the shared video editor data object itself, so these two
                        // flags stay set for later uses of that data.
                        videoEditor.setData(IxmeRioVideoEditor.data.apply {
                            isCreatedShortform = true
                            shortformStatus = IxmeRioShortformStatus.CLOSED
                        }).setHandler(object : IxmeRioVideoEditorHandler() {
                            override fun onSuccess(
                                videoEditorActivity: ComponentActivity,
                                result: IxmeRioEditorResultData
                            ) {
                                super.onSuccess(videoEditorActivity, result)
                                // The video editor closes before the cover picker starts, and the
                                // cover picker is still built with that activity.
                                videoEditorActivity.finish()

                                val coverPicker = IxmeRioCoverPicker(videoEditorActivity)
                                coverPicker.setData(
                                    IxmeRioCoverPicker.data.apply {
                                        // Carries the shorts id from the editor result into the
                                        // shared cover picker data.
                                        shortsId = result.shortsId
                                    }
                                ).setHandler(object : IxmeRioCoverPickerHandler() {
                                    override fun onSuccess(
                                        coverPickerActivity: ComponentActivity,
                                        result: IxmeRioEditorResultData
                                    ) {
                                        super.onSuccess(coverPickerActivity, result)
                                        videoEditorActivity.finish()
                                        coverPickerActivity.finish()
                                        // This result is the cover picker's, which hides the
                                        // editor's result. The upload is requested only when it
                                        // holds a shorts id; if the id is null the flow ends with
                                        // no upload and no callback.
                                        result.shortsId?.let { shortsId ->
                                            messenger.upload(shortsId)
                                        }
                                    }

                                    override fun onError(
                                        context: Context,
                                        error: IxmeRioCommonError
                                    ) {
                                        super.onError(context, error)
                                        // Cover picker errors in this path go to the shared
                                        // handler.
                                        getHandler().onError(context, error)
                                    }

                                }).start(IxmeRioCoverPickerLocalData(result.localVideoUri))
                            }

                            override fun onError(
                                context: Context,
                                error: IxmeRioCommonError
                            ) {
                                super.onError(context, error)
                                getHandler().onError(context, error)
                            }
                        }).start(IxmeRioEditorLocalData(uri))
                    }
                    // Runs after the editor has been started or skipped, so a new video can be
                    // picked once this selection is over.
                    videoEditorLock.set(false)
                }.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
            }

            override fun onOpenCoverPicker(
                uploaderActivity: ComponentActivity,
                data: IxmeRioShortformData
            ) {
                super.onOpenCoverPicker(uploaderActivity, data)
                // Sets a cover for an existing shortform, not a newly edited one.
                showCoverPicker(uploaderActivity, data)
            }

            override fun onPlayPreview(
                uploaderActivity: ComponentActivity,
                data: IxmeRioShortformData
            ) {
                super.onPlayPreview(uploaderActivity, data)
                showPreviewDialog(uploaderActivity, data)
            }
        }).start()
    }

    /**
     * Opens the cover picker on the remote video of the first card. With no cards, or no URL, it
     * gets null.
     */
    private fun showCoverPicker(
        activity: ComponentActivity,
        ixmeRioShortformData: IxmeRioShortformData
    ) {
        IxmeRioCoverPicker(activity)
            .setData(IxmeRioCoverPicker.data.apply {
                // Changes the shared cover picker data, as in the video path.
                shortsId = ixmeRioShortformData.shortsId
            })
            // Its own handler, so that a handler an earlier flow set is not the one called.
            .setHandler(object : IxmeRioCoverPickerHandler() {
                override fun onSuccess(coverPickerActivity: ComponentActivity, result: IxmeRioEditorResultData) {
                    super.onSuccess(coverPickerActivity, result)
                    // On success the picker only closes. This path asks the messenger for no
                    // upload.
                    coverPickerActivity.finish()
                }

                override fun onError(context: Context, error: IxmeRioCommonError) {
                    super.onError(context, error)
                    getHandler().onError(context, error)
                }
            })
            .start(
                IxmeRioCoverPickerUrlData(
                    ixmeRioShortformData.cards?.firstOrNull()?.toNormal()?.originVideoUrl
                )
            )
    }

    private fun showPreviewDialog(
        activity: ComponentActivity,
        ixmeRioShortformData: IxmeRioShortformData?
    ) {
        // If the data, its cards, the first card or its URL is missing, the dialog gets an empty
        // URL.
        val videoUrl = ixmeRioShortformData?.cards?.firstOrNull()?.toNormal()?.originVideoUrl ?: ""
        IxmeRioShortformPreviewDialog(activity, activity, videoUrl).show()
    }


    /**
     * Each setter replaces data held on another component's class, so it affects all instances,
     * not just this one. It returns this editor so calls can be chained.
     */
    fun setImageEditorData(data: IxmeRioImageEditorData) = apply {
        IxmeRioImageEditor.data = data
    }

    fun setVideoEditorData(data: IxmeRioVideoEditorData) = apply {
        IxmeRioVideoEditor.data = data
    }

    fun setVideoEditorCustomize(data: IxmeRioVideoEditorCustomizeData) = apply {
        IxmeRioVideoEditor.customizeData = data
    }

    fun setCoverPickerData(data: IxmeRioCoverPickerData) = apply {
        IxmeRioCoverPicker.data = data
    }

    fun setCoverPickerCustomize(data: IxmeRioCoverPickerCustomizeData) = apply {
        IxmeRioCoverPicker.customizeData = data
    }

    fun setShortformUploaderData(data: IxmeRioShortformUploaderData) = apply {
        IxmeRioShortformUploader.data = data
    }

    /**
     * Replaces the shared handler for every instance.
     */
    fun setHandler(handler: IxmeRioShortformEditorHandler) = apply {
        IxmeRioShortformEditor.handler = handler
    }

    fun start() {
        // Each call starts a new uploader; nothing here prevents overlapping calls.
        showAddShortform()
    }
}
