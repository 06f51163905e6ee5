/*
 * Shows a screen for choosing a cover image for a video, either as a frame picked with a seek bar
 * or as a photo from the camera roll, with an optional crop overlay. The video arrives as a path
 * or a Uri extra. The view model downloads or resolves it and publishes it through fileLiveData,
 * which fills the thumbnail strip. Seek bar moves run through 300 ms debounced tasks that render a
 * frame. setThumbnail draws it into the cover view and then hands the drawn bitmap to
 * IxmeRioCoverPickerActivityThumbnailReady. Helper task classes read and write this activity's
 * internal fields, so those fields are the state shared between them. The state field records
 * whether the current cover came from the video or the camera roll.
 */
package cloud.ixmerio.sdk.editor.cover

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.extension.applyBottomInsetWithOriginalMargin
import cloud.ixmerio.sdk.common.extension.applyTopInsetWithOriginalMargin
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.extension.screenWidth
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerStateEvent
import cloud.ixmerio.sdk.editor.IxmeRioEditorBaseActivity
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioCropView
import cloud.ixmerio.sdk.editor.edit.trim.adapter.IxmeRioTrimThumbnailAdapter
import cloud.ixmerio.sdk.editor.views.IxmeRioEditorProgressView
import cloud.ixmerio.sdk.network.IxmeRioNetworkDownloaderServiceImpl
import cloud.ixmerio.sdk.network.IxmeRioUploaderServiceImpl
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlin.math.ceil

internal class IxmeRioCoverPickerActivity : IxmeRioEditorBaseActivity() {


    internal val downloaderService = IxmeRioNetworkDownloaderServiceImpl()
    /**
     * The progress callback is moved onto the main thread before
     * IxmeRioCoverPickerActivityUploadProgress runs, because that task works with this activity's
     * views.
     */
    internal val uploaderService = IxmeRioUploaderServiceImpl(
        onUploadProgressUpdate = { progress ->
            lifecycleScope.launch(Dispatchers.Main) {
                IxmeRioCoverPickerActivityUploadProgress(this@IxmeRioCoverPickerActivity, progress)()
            }
        }
    )

    /**
     * Lazy, so the provider is first called when something uses the view model, which is after the
     * activity exists.
     */
    internal val viewModel: IxmeRioCoverPickerViewModel by lazy {
        IxmeRioCoverPickerActivityViewModelProvider(this).invoke()
    }

    internal val cover: ImageView by lazy {
        findViewById(R.id.coverSelectedView)
    }

    internal val seekBar: IxmeRioCoverSeekBar by lazy {
        findViewById(R.id.coverSeekBar)
    }
    private val recyclerView: RecyclerView by lazy {
        findViewById(R.id.coverThumbnailRecyclerView)
    }

    private val titleView: TextView by lazy {
        findViewById(R.id.title)
    }
    private val backButton: ImageView by lazy {
        findViewById(R.id.backButton)
    }
    private val nextButton: TextView by lazy {
        findViewById(R.id.nextButton)
    }
    internal val cropView: IxmeRioCropView by lazy {
        findViewById(R.id.cropView)
    }
    private val galleryButton: TextView by lazy {
        findViewById(R.id.galleryView)
    }
    internal val progressBar: IxmeRioEditorProgressView by lazy {
        findViewById(R.id.progressBar)
    }


    private val path: String? by lazy {
        intent.getStringExtra(CONST_PATH)
    }

    private val uri: Uri? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(CONST_URI, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(CONST_URI)
        }
    }

    /**
     * Horizontal margin on each side of the thumbnail strip, in pixels.
     */
    private val margin: Int by lazy { 16.toPx(this).toInt() }
    private val maxWidth: Int by lazy { screenWidth() - (margin * 2) }
    /**
     * Number of cells that fill the strip, rounded up. For example, if maxWidth is 984 and 45.toPx
     * gives 135, then 984 / 135 = 7.29, which ceil turns into 8.
     */
    internal val thumbnailItemCount: Int by lazy {
        ceil((maxWidth / (45.toPx(this)))).toInt()
    }
    internal val thumbnailAdapter: IxmeRioTrimThumbnailAdapter by lazy {
        // Cell width is found by integer division. With the numbers above, 984 / 8 gives cells 123
        // pixels wide.
        IxmeRioTrimThumbnailAdapter(maxWidth / thumbnailItemCount)
    }
    /**
     * Horizontal scrolling is refused, so the strip stays fixed and only the seek bar chooses a
     * position.
     */
    private val layoutManager = object : LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
        override fun canScrollHorizontally(): Boolean {
            return false
        }
    }
    /**
     * Result fields are written by the helper task classes and read back by
     * IxmeRioCoverPickerActivityConfirmCover.
     */
    internal var resultBitmap: Bitmap? = null
    internal var resultRect: Rect? = null
    internal var scaleFactor: Float = 1f
    internal var duration: Long = 0
    /**
     * Set by the first camera roll click. Later clicks return early while it stays true.
     */
    internal val galleryLock = AtomicBoolean(false)

    /**
     * VIDEO means the cover comes from a video frame. CAMERA_ROLL means it comes from a picked
     * image. The seek bar listener and the confirm event both read this value.
     */
    internal var state = IxmeRioCoverPickerStateEvent.VIDEO

    /**
     * Only the last seek value in a 300 ms pause is rendered. If no file has loaded yet, the value
     * is dropped.
     */
    private val bitmapDebounceTask = debounce<Float>(300L, lifecycleScope) { value ->
        viewModel.fileLiveData.value?.let {
            lifecycleScope.launch {
                applyDebouncedBitmap(it, value)
            }
        }
    }
    /**
     * Same debounce, but it uses the reset task. That task runs on the first seek after a camera
     * roll image replaced the frame.
     */
    private val resetBitmapDebounceTask = debounce<Float>(300L, lifecycleScope) { value ->
        viewModel.fileLiveData.value?.let {
            lifecycleScope.launch {
                IxmeRioCoverPickerActivityResetBitmapTask(this@IxmeRioCoverPickerActivity, it, value)()
            }
        }
    }

    private fun initMargin() {
        galleryButton.applyBottomInsetWithOriginalMargin()
        listOf(titleView, nextButton, backButton).forEach {
            it.applyTopInsetWithOriginalMargin()
        }
    }


    /**
     * Four worker threads are wrapped as a coroutine dispatcher. The pool is closed in onDestroy,
     * so it must not be used after that.
     */
    internal val thumbnailDispatcher = Executors.newFixedThreadPool(4).asCoroutineDispatcher()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor_cover_picker_ixmerio)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        title = ""

        // A recreated activity does not rebuild its state. It finishes at once instead.
        if (savedInstanceState != null) {
            finish()
            return
        }

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = thumbnailAdapter
        recyclerView.setCornerRounded(IxmeRioCoverPicker.customizeData.getSliderRadius())
        // The screen starts in loading mode with the seek bar disabled. This code does not
        // re-enable it.
        progressBar.setLoading()
        progressBar.visibility = View.VISIBLE
        seekBar.isEnabled = false

        // Each file the view model publishes triggers a new thumbnail load.
        viewModel.fileLiveData.observe(this@IxmeRioCoverPickerActivity) {
            lifecycleScope.launch {
                loadThumbnails(this@IxmeRioCoverPickerActivity, it)
            }
        }

        viewModel.close.observe(this@IxmeRioCoverPickerActivity) { _ ->
            finish()
        }

        viewModel.progress.observe(this@IxmeRioCoverPickerActivity) {
            progressBar.isVisible = it
        }

        // Lets the companion finish() close whatever instance is observing.
        closeLiveData.observeForStatic(this@IxmeRioCoverPickerActivity, 50L) {
            finish()
        }

        if (IxmeRioCoverPicker.data.visibleActionButton.isUsedCropButton) {
            cropView.setCropColor(IxmeRioCoverPicker.customizeData.cropColor)
            // The crop overlay is set up only when the crop button is turned on in the
            // configuration. Otherwise it stays hidden.
            cropView.setInitialAttributeValues(
                1,
                IxmeRioCoverPicker.data.aspectRatio.isFixed,
                IxmeRioCoverPicker.data.aspectRatio.width,
                IxmeRioCoverPicker.data.aspectRatio.height
            )
            cropView.isVisible = true
        } else {
            cropView.isVisible = false
        }


        // The first seek after a camera roll pick switches state back to VIDEO and uses the reset
        // task. Every seek also clears camera roll mode on the seek bar.
        seekBar.setProgressListener { p ->
            if (state == IxmeRioCoverPickerStateEvent.CAMERA_ROLL) {
                state = IxmeRioCoverPickerStateEvent.VIDEO
                resetBitmapDebounceTask.invoke(p)
            } else {
                bitmapDebounceTask.invoke(p)
            }

            seekBar.isCameraRollMode = false
        }

        backButton.setImageResource(IxmeRioCoverPicker.customizeData.backButtonRes)
        backButton.setBackgroundResource(IxmeRioCoverPicker.customizeData.backButtonBackgroundRes)

        // Reports the close event, then ends with RESULT_CANCELED.
        backButton.setOnClickListener {
            IxmeRioCoverPicker.handler.onEvent(
                this,
                "COVER_PICKER_CLICK_CLOSE"
            )
            setResult(RESULT_CANCELED)
            finish()
        }

        nextButton.setText(IxmeRioCoverPicker.customizeData.confirmButtonTextRes)
        nextButton.setTextColor(IxmeRioCoverPicker.customizeData.confirmButtonTextColor)
        nextButton.setBackgroundResource(IxmeRioCoverPicker.customizeData.confirmButtonBackgroundRes)

        // The confirm event carries the current state name, for example "VIDEO" or "CAMERA_ROLL".
        // The cover itself is finished in a coroutine.
        nextButton.setOnClickListener {
            IxmeRioCoverPicker.handler.onEvent(
                this,
                "COVER_PICKER_CLICK_CONFIRM", mapOf(
                    "state" to state.name
                )
            )
            lifecycleScope.launch {
                IxmeRioCoverPickerActivityConfirmCover(this@IxmeRioCoverPickerActivity).execute()
            }
        }
        // Each update carries a pair, and its first and second values are passed to the apply
        // task.
        viewModel.updateThumbnail.observe(this) {
            lifecycleScope.launch {
                IxmeRioCoverPickerActivityApplyUpdatedThumbnail(this@IxmeRioCoverPickerActivity, it.first, it.second).execute()
            }
        }
        titleView.apply {
            setText(IxmeRioCoverPicker.customizeData.titleTextRes)
            setTextColor(IxmeRioCoverPicker.customizeData.titleTextColor)
            setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                IxmeRioCoverPicker.customizeData.getTitleTextSize()
            )
        }
        seekBar.setSliderThumbColor(IxmeRioCoverPicker.customizeData.sliderThumbColor)
        seekBar.setSliderThumbRadius(IxmeRioCoverPicker.customizeData.getSliderThumbRadius())

        galleryButton.setText(IxmeRioCoverPicker.customizeData.cameraRollButtonTextRes)
        galleryButton.setTextColor(IxmeRioCoverPicker.customizeData.cameraRollButtonTextColor)
        galleryButton.setBackgroundResource(IxmeRioCoverPicker.customizeData.cameraRollButtonBackgroundRes)
        galleryButton.setOnClickListener {
            if (galleryLock.getAndSet(true)) return@setOnClickListener
            IxmeRioCoverPicker.handler.onEvent(
                this,
                "COVER_PICKER_CLICK_CAMERA_ROLL"
            )
            // A photo picker restricted to images is registered and launched. Its result Uri,
            // which is null when the user cancels the picker, is handled on the main thread.
            activityResultRegistry.register(
                KEY_PICK_VISUAL_IMAGE_REQUEST,
                ActivityResultContracts.PickVisualMedia()
            ) {
                lifecycleScope.launch(Dispatchers.Main) {
                    IxmeRioCoverPickerActivityApplyCameraRollImage(this@IxmeRioCoverPickerActivity, it).execute()
                }
            }
                .launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly
                    )
                )
        }


        // The lazy values are copied into locals so they can be smart-cast. A path wins over a
        // Uri. With neither, nothing is loaded and the loading view stays shown.
        val path = path
        val uri = uri
        if (path != null) {
            viewModel.downloadFile(this, path)
        } else if (uri != null) {
            viewModel.getLocalFile(this, uri)
        }
        initMargin()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Crop is turned off and the thumbnail threads are released when the activity is
        // destroyed.
        cropView.setEnabledCrop(false)
        thumbnailDispatcher.close()
    }

    /**
     * Loads the bitmap into the cover view, with rounded corners only when the player radius is
     * above zero. Both listener methods return false, so Glide still shows the image itself. The
     * bitmap Glide delivered, after rounding, is then passed to the ready task on the main thread.
     */
    internal fun setThumbnail(bitmap: Bitmap?) {
        Glide.with(this)
            .asBitmap()
            .load(bitmap)
            .apply(
                if (IxmeRioCoverPicker.customizeData.getVideoPlayerRadius().toInt() > 0) {
                    RequestOptions().transform(RoundedCorners(IxmeRioCoverPicker.customizeData.getVideoPlayerRadius().toInt()))
                } else {
                    RequestOptions().dontTransform()
                }
            )
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {

                    lifecycleScope.launch(Dispatchers.Main) {
                        IxmeRioCoverPickerActivityThumbnailReady(this@IxmeRioCoverPickerActivity, resource)()
                    }
                    return false
                }
            })
            .into(cover)
    }

    /**
     * A system back press also reports RESULT_CANCELED to the caller.
     */
    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    /**
     * Only the three pure rotation tags are mapped. Every other value, including the flip tags and
     * undefined, gives 0.
     */
    internal fun exifOrientationToDegrees(exifOrientation: Int): Int {
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    /**
     * Rotates the bitmap into a new one, with filtering on. A 90 degree turn of a 1920x1080 bitmap
     * gives 1080x1920.
     */
    internal fun rotateBitmap(bitmap: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        )
    }

    companion object {

        private const val KEY_PICK_VISUAL_IMAGE_REQUEST = "key_pick_visual_image_request"
        private const val CONST_PATH = "const_path"
        private const val CONST_URI = "const_uri"

        /**
         * Builds an intent for a video given by a path or URL string. onCreate passes it to
         * downloadFile.
         */
        fun intent(context: Context, url: String): Intent {
            return Intent(context, IxmeRioCoverPickerActivity::class.java).apply {
                putExtra(CONST_PATH, url)
            }
        }

        /**
         * Builds an intent for a local video Uri. onCreate resolves it with getLocalFile.
         */
        fun intent(context: Context, uri: Uri): Intent {
            return Intent(context, IxmeRioCoverPickerActivity::class.java).apply {
                putExtra(CONST_URI, uri)
            }
        }

        /**
         * Static, so it is shared by every instance of this activity. finish() can close the
         * screen from any thread, using setValue on the main looper and postValue elsewhere.
         */
        private val closeLiveData = IxmeRioStaticLiveData<Boolean>()
        fun finish() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                closeLiveData.value = true
            } else {
                closeLiveData.postValue(true)
            }
        }


    }


}
