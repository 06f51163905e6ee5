/*
 * Hosts the video editing screen: the user picks a time window by scrolling a thumbnail strip and
 * dragging a range seek bar, can change crop, volume, filter or playback speed in separate panels,
 * and then starts encoding. The intent extras supply the video Uri. onCreate registers the view
 * model observers, and initRangeSeekbar works out the pixel-to-millisecond ratios that all later
 * position math uses. Scrolling and seek bar gestures update leftProgress and rightProgress, whose
 * setters also pass the new bounds to cropVideoView. videoPlay and videoPause drive the player, an
 * animated position marker and a once-a-second job that loops playback inside the window. Each
 * change of the view model's state hides every panel and then shows the matching one.
 */
package cloud.ixmerio.sdk.editor.edit

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.extension.applyBottomInsetWithOriginalMargin
import cloud.ixmerio.sdk.common.extension.applyTopInsetWithOriginalMargin
import cloud.ixmerio.sdk.common.extension.screenWidth
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import cloud.ixmerio.sdk.common.view.IxmeRioCommonDialog
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioEditorBaseActivity
import cloud.ixmerio.sdk.editor.IxmeRioEditorCameraData
import cloud.ixmerio.sdk.editor.IxmeRioEditorLocalData
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioCropVideoView
import cloud.ixmerio.sdk.editor.edit.trim.adapter.IxmeRioTrimThumbnailAdapter
import cloud.ixmerio.sdk.editor.edit.trim.view.IxmeRioRangeSeekBar
import cloud.ixmerio.sdk.editor.views.IxmeRioCropSelectView
import cloud.ixmerio.sdk.editor.views.IxmeRioEditorProgressView
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterBaseToolbar
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterSelectView
import cloud.ixmerio.sdk.editor.views.IxmeRioPlaybackSelectView
import cloud.ixmerio.sdk.editor.views.IxmeRioVolumeSelectView
import com.arthenica.ffmpegkit.ReturnCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.round

internal class IxmeRioVideoEditorActivity: IxmeRioEditorBaseActivity() {
    companion object {

        /**
         * Intent extra keys. The companion intent builders write them and videoUri and isCamera
         * read them back.
         */
        private const val CONST_URI = "const_uri"
        private const val CONST_IS_CAMERA = "const_is_camera"

        /**
         * Builds the launch intent for a local video. The camera flag is false, so onResume checks
         * on every resume that the file still exists. CLEAR_TOP with SINGLE_TOP delivers a new
         * launch to a running instance through onNewIntent instead of stacking a second editor.
         */
        fun intent(context: Context, data: IxmeRioEditorLocalData): Intent {
            val intent = Intent(context, IxmeRioVideoEditorActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            intent.putExtra(CONST_URI, data.uri)
            intent.putExtra(CONST_IS_CAMERA, false)
            return intent
        }

        /**
         * Same as the local variant except the camera flag is true, which makes onResume skip the
         * file-existence check.
         */
        fun intent(context: Context, data: IxmeRioEditorCameraData): Intent {
            val intent = Intent(context, IxmeRioVideoEditorActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            intent.putExtra(CONST_URI, data.uri)
            intent.putExtra(CONST_IS_CAMERA, true)
            return intent
        }

        /**
         * Shared by every instance through the companion. Each editor observes it in onCreate and
         * finishes itself when a value arrives.
         */
        private val closeLiveData = IxmeRioStaticLiveData<Boolean>()
        /**
         * Can be called from any thread. On the main looper the value is set directly; from any
         * other thread it must go through postValue, because LiveData does not allow setting the
         * value off the main thread.
         */
        fun finish(){
            if(Looper.myLooper() == Looper.getMainLooper()) {
                closeLiveData.value = true
            } else {
                closeLiveData.postValue(true)
            }

        }
    }

    private val trimToolbar by lazy { findViewById<View>(R.id.videoEditorTrimToolbar) }

    private val titleView by lazy { findViewById<TextView>(R.id.videoEditorTitleView) }
    private val backButton by lazy { findViewById<ImageView>(R.id.videoEditorBackButton) }

    /**
     * Video player with a crop overlay. The leftProgress and rightProgress setters keep its window
     * bounds in step with this activity's copies.
     */
    internal val cropVideoView by lazy { findViewById<IxmeRioCropVideoView>(R.id.videoEditorCropVideoView) }
    private val thumbnailRecyclerView by lazy { findViewById<RecyclerView>(R.id.videoEditorThumbnailRecyclerView) }
    /**
     * Installed on the thumbnail strip by initRangeSeekbar. Each scroll query asks the view model,
     * so the strip locks while an encode runs and unlocks afterwards without any extra call.
     */
    private val layoutManager: LinearLayoutManager =
        object : LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
            override fun canScrollHorizontally(): Boolean { //Disable horizontal scrolling in encoding
                return !viewModel.isEncodingNow()
            }
        }

    internal val rangeSeekbarContainer by lazy { findViewById<FrameLayout>(R.id.videoEditorRangeSeekBarContainer) }
    private val cutSecondText by lazy { findViewById<TextView>(R.id.videoEditorCutSecondText) }

    private val trimmingView by lazy {
        findViewById<View>(R.id.videoEditorTrimmingContainer)
    }

    private val cropSelectView by lazy{
        findViewById<IxmeRioCropSelectView>(R.id.videoEditorCropContainer)
    }

    private val parentView by lazy {
        findViewById<ConstraintLayout>(R.id.parent)
    }

    private val volumeSelectView by lazy{
        findViewById<IxmeRioVolumeSelectView>(R.id.videoEditorVolumeContainer)
    }
    internal val filterSelectView by lazy {
        findViewById<IxmeRioFilterSelectView>(R.id.videoEditorFilterContainer)
    }

    private val playbackSelectView by lazy {
        findViewById<IxmeRioPlaybackSelectView>(R.id.videoEditorPlaybackContainer)
    }

    private val cropToolbar by lazy {
        findViewById<IxmeRioFilterBaseToolbar>(R.id.videoEditorCropToolbar)
    }

    private val volumeToolbar by lazy {
        findViewById<IxmeRioFilterBaseToolbar>(R.id.videoEditorVolumeToolbar)
    }

    private val filterToolbar by lazy {
        findViewById<IxmeRioFilterBaseToolbar>(R.id.videoEditorFilterToolbar)
    }

    private val playbackToolbar by lazy {
        findViewById<IxmeRioFilterBaseToolbar>(R.id.videoEditorPlaybackToolbar)
    }

    /**
     * Moving marker over the strip that shows the playback position. It is positioned only through
     * its leftMargin, which startVideoProgress animates and seekToCurrentPositionVideoProgress
     * sets directly.
     */
    internal val playPosition by lazy {
        findViewById<View>(R.id.videoEditorPlayPosition)
    }

    // No container until the button count is known; one button uses the single layout
    private val buttonContainer: View?
        get() = if (buttonTotalCount < 0) null else if (buttonTotalCount <= 1) buttonSingleContainer else buttonMultiContainer

    internal val buttonMultiContainer: View by lazy {
        findViewById(R.id.buttonContainer)
    }

    internal val buttonSingleContainer: View by lazy {
        findViewById(R.id.buttonSingleContainer)
    }

    /**
     * Confirm button. initEncodingButton styles it, and the isEncoding observer disables it while
     * an encode runs.
     */
    internal val encodingButton: TextView by lazy {
        findViewById<TextView>(R.id.nextButton)
    }

    /**
     * Playback speed multiplier, 1.0 for normal speed. It divides the marker animation time and
     * the displayed cut length.
     */
    internal var currentPlaybackRate: Float = 1.0f

    /**
     * A negative count, meaning not yet known, or a count above one picks the multi-button layout;
     * zero or one picks the single layout. For example, a count of -1 returns
     * playbackRateMultiButton, while buttonContainer returns null for the same count. The volume,
     * crop and filter getters below follow the same rule.
     */
    internal val playbackRateButton: ImageView
        get() = if (buttonTotalCount < 0 || buttonTotalCount > 1) playbackRateMultiButton else playbackRateSingleButton

    private val playbackRateMultiButton: ImageView by lazy { findViewById(R.id.playbackRateButton) }
    private val playbackRateSingleButton: ImageView by lazy { findViewById(R.id.playbackRateSingleButton) }

    /**
     * Volume multiplier from 0 to 1, where 0 is muted. initVolumeSelectView derives it from a
     * 0–100 progress value.
     */
    internal var volumeRate: Float = 1.0f

    internal val volumeButton: ImageView
        get() = if (buttonTotalCount < 0 || buttonTotalCount > 1) volumeMultiButton else volumeSingleButton

    private val volumeMultiButton: ImageView by lazy { findViewById(R.id.muteButton) }
    private val volumeSingleButton: ImageView by lazy { findViewById(R.id.muteSingleButton) }

    internal val cropButton: ImageView
        get() = if (buttonTotalCount < 0 || buttonTotalCount > 1) cropMultiButton else cropSingleButton

    private val cropMultiButton: ImageView by lazy { findViewById(R.id.cropButton) }
    private val cropSingleButton: ImageView by lazy { findViewById(R.id.cropSingleButton) }

    internal val filterButton: ImageView
        get() = if (buttonTotalCount < 0 || buttonTotalCount > 1) filterMultiButton else filterSingleButton

    private val filterMultiButton: ImageView by lazy { findViewById(R.id.filterButton) }
    private val filterSingleButton: ImageView by lazy { findViewById(R.id.filterSingleButton) }

    private val leftDim by lazy {
        findViewById<View>(R.id.leftDim)
    }

    private val rightDim by lazy {
        findViewById<View>(R.id.rightDim)
    }

    /**
     * Horizontal inset of the trim area: padding plus thumb width. Every pixel position on the
     * strip and the marker is measured from this offset.
     */
    internal val margin by lazy {
        resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) + resources.getDimensionPixelOffset(
            R.dimen.ixmerio_video_edit_trim_thumb_width
        )
    }

    /**
     * Strip width available for thumbnails: the screen width minus the inset on both sides.
     */
    private val maxWidth by lazy {
        screenWidth() - margin * 2
    }

    /**
     * Number of thumbnails that fit in maxWidth. It divides maxWidth by 45.toPx and rounds up with
     * ceil.
     */
    internal val thumbnailItemCount by lazy {
        ceil(maxWidth / 45.toPx(this@IxmeRioVideoEditorActivity)).toInt()
    }

    /**
     * Each thumbnail gets the integer width maxWidth / thumbnailItemCount. For example, 1000 px
     * and 8 items gives 125 px, so 8 items span 1000 px; any remainder is dropped.
     */
    private val thumbnailAdapter by lazy {
        IxmeRioTrimThumbnailAdapter(maxWidth / thumbnailItemCount)
    }


    internal val encodingProgressView by lazy { findViewById<IxmeRioEditorProgressView>(R.id.encodingProgress) }
    /**
     * Converts strip scrolling into a time offset, moves the trim window by that offset, redraws
     * the dims at both edges and restarts playback once scrolling settles.
     */
    private val onScrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {


            // The left dim covers the padding before the strip's first thumbnail and shrinks as
            // that padding scrolls out of view. With 40 px of padding and scrollX = -20, the dim
            // sits at x = 20 with width 20. For any positive scroll it returns to x = 0 with full
            // width. When scrollX equals -margin, the strip is at its start and the dim is hidden.
            private fun calculateLeftDim(scrollX: Int){
                if(scrollX == -margin){
                    leftDim.visibility = View.GONE
                } else {
                    leftDim.visibility = View.VISIBLE
                }

                if(scrollX <= 0){
                    leftDim.x = Math.abs(scrollX).toFloat()
                    val lp = leftDim.layoutParams
                    lp.width = resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) - Math.abs(scrollX)
                    leftDim.layoutParams = lp
                } else {
                    leftDim.x = 0f
                    val lp = leftDim.layoutParams
                    lp.width = resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding)
                    leftDim.layoutParams = lp
                }
            }
            // rightDimWidth is how much strip content lies past the right edge of the view. With
            // 40 px padding: -50 hides the dim, -10 shows it 30 px wide, and 20 shows it at the
            // full 40 px.
            private fun calculateRightDim(recyclerView: RecyclerView, scrollX: Int){
                val totalWidth = (maxWidth / thumbnailItemCount) * thumbnailAdapter.currentList.size
                val rightDimWidth =  totalWidth - (scrollX + recyclerView.width)

                if(rightDimWidth <= resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) * -1) {
                    //none
                    rightDim.visibility = View.GONE
                }else if(rightDimWidth < 0 && rightDimWidth >= resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) * -1){
                    //clipped with margin
                    rightDim.visibility = View.VISIBLE
                    val lp = rightDim.layoutParams
                    lp.width = resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) - Math.abs(rightDimWidth)
                    rightDim.layoutParams = lp
                } else {
                    // fully shown
                    rightDim.visibility = View.VISIBLE
                    val lp = rightDim.layoutParams
                    lp.width = resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding)
                    rightDim.layoutParams = lp
                }
            }

            // The window keeps the seek bar's relative selection and is shifted by scrollPos. For
            // example, averageMsPx 60, margin 60 and scrollX 100 give 160 px × 60 = 9600 ms. If a
            // selection of 0..15000 then ends past a 20000 ms duration (9600..24600), both ends
            // shift back by the 4600 ms overflow to 5000..20000, so the window keeps its length.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val scrollX = getScrollXDistance()
                if(scrollX == -margin){
                    scrollPos = 0
                }
                scrollPos = (averageMsPx * (margin + scrollX)).toLong()

                rangeSeekBar?.let {
                    val minValue = it.selectedMinValue
                    val maxValue = it.selectedMaxValue
                    leftProgress = minValue + scrollPos
                    rightProgress = maxValue + scrollPos
                    //만약 사용가능한 duration 보다 넘어간다면
                    if(rightProgress > duration){
                        val overflow = rightProgress - duration
                        leftProgress -= overflow
                        rightProgress = duration
                    }
                }
                // Seeks to the new window start, moves the marker and redraws both dims, then
                // pauses while scrolling continues.
                cropVideoView.seekTo(leftProgress)

                seekToCurrentPositionVideoProgress()
                calculateLeftDim(scrollX)
                calculateRightDim(recyclerView, scrollX)
                videoPause()

                // Every scroll event cancels the pending resume and schedules a new one, so only
                // the last event in a fling resumes playback.
                delayPlayJob?.cancel()
                delayPlayJob = lifecycleScope.launch {
                    playVideoAfterScroll()
                }
            }

        }

    private val customToast by lazy { createCustomToast(this) }

    /**
     * averageMsPx is milliseconds per strip pixel, used to convert scroll distance. averagePxMs is
     * marker pixels per millisecond of the trim window. Both are 0 until initRangeSeekbar sets
     * them.
     */
    private var averageMsPx = 0.0f
    private var averagePxMs = 0.0f
    /**
     * The setter pushes the value to cropVideoView before storing it, so every assignment,
     * including the overflow clamps, reaches the player.
     */
    internal var leftProgress: Long = 0
        set(value) {
            cropVideoView.leftProgress = value
            field = value
        }
    internal var rightProgress: Long = 0
        set(value) {
            cropVideoView.rightProgress = value
            field = value
        }
    /**
     * Time offset in ms of the strip scroll. It is added to the seek bar's window-relative values
     * and subtracted again when placing the marker.
     */
    private var scrollPos: Long = 0
    private var animator: ValueAnimator? = null
    /**
     * Created in initRangeSeekbar and null until then, so the scroll listener and the isEncoding
     * observer use safe calls.
     */
    internal var rangeSeekBar: IxmeRioRangeSeekBar? = null
    internal var encodeUri: Uri? = null
    /**
     * Single handle for any pending delayed resume. Every site cancels the old job before
     * assigning a new one, so at most one resume is pending at a time.
     */
    internal var delayPlayJob: Job? = null
    private var delayVisiblePositionJob: Job? = null
    private var progressResetTimerJob: Job? = null

    /**
     * On Android 13 and later the typed getParcelableExtra is used; older versions use the untyped
     * overload. A missing intent or extra gives null.
     */
    internal val videoUri: Uri? by lazy {
        intent?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelableExtra(CONST_URI, Uri::class.java)
            } else {
                it.getParcelableExtra(CONST_URI)
            }
        }
    }

    private val isCamera by lazy {
        intent?.getBooleanExtra(CONST_IS_CAMERA, false)?:false
    }
    /**
     * Read once, on first access, with runBlocking, so the calling thread waits until readDuration
     * returns. Without a Uri the duration is 0.
     */
    private val duration by lazy {
        val uri = videoUri?:return@lazy 0L
        return@lazy runBlocking { readDuration(uri, this@IxmeRioVideoEditorActivity) }
    }

    /**
     * Seek bar values are relative to the visible strip, so scrollPos is added before they become
     * window bounds. The overflow clamp works as in the scroll listener.
     */
    private val onRangeSeekBarChangeListener = IxmeRioRangeSeekBar.OnRangeSeekBarChangeListener { bar, minValue, maxValue, action, isMin, pressedThumb, leftThumbX, rightThumbX ->
        this.leftProgress = minValue + scrollPos
        this.rightProgress = maxValue + scrollPos

        //만약 사용가능한 duration 보다 넘어간다면
        if(this.rightProgress > duration){
            val overflow = this.rightProgress - duration
            this.leftProgress -= overflow
            this.rightProgress = duration
        }
        when(action){
            // On touch down the video pauses and the marker hides; both delayed jobs are restarted
            // so that only the latest gesture's timers run.
            MotionEvent.ACTION_DOWN -> {
                videoPause()

                playPosition.visibility = View.GONE
                delayVisiblePositionJob?.cancel()
                delayVisiblePositionJob = lifecycleScope.launch { seekToPositionAfterRangeChange() }

                delayPlayJob?.cancel()
                delayPlayJob = lifecycleScope.launch { playAfterRangeChangeDelay()}
            }

            // Seek to whichever thumb was pressed, show the marker right away, and resume after
            // the seek. The ACTION_CANCEL branch repeats this handling.
            MotionEvent.ACTION_UP -> {
                cropVideoView.seekTo(if(pressedThumb == IxmeRioRangeSeekBar.Thumb.MIN) this.leftProgress else this.rightProgress)
                delayVisiblePositionJob?.cancel()

                playPosition.visibility = View.VISIBLE
                seekToCurrentPositionVideoProgress()

                delayPlayJob?.cancel()
                delayPlayJob = lifecycleScope.launch { playAfterRangeThumbReleaseDelay() }
            }

            // While dragging, the player follows the thumb being moved, the cut-length guide
            // tracks the thumb x positions, and the marker-restore and resume timers restart on
            // every move.
            MotionEvent.ACTION_MOVE -> {
                cropVideoView.seekTo(if(pressedThumb == IxmeRioRangeSeekBar.Thumb.MIN) this.leftProgress else this.rightProgress)
                refreshCutSecondLayout(leftThumbX, rightThumbX)
                playPosition.visibility = View.GONE
                delayVisiblePositionJob?.cancel()
                delayVisiblePositionJob = lifecycleScope.launch { seekToCurrentPositionAfterDelay() }
                delayPlayJob?.cancel()
                delayPlayJob = lifecycleScope.launch {
                    playAfterRangeThumbMoveDelay()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                cropVideoView.seekTo(if(pressedThumb == IxmeRioRangeSeekBar.Thumb.MIN) this.leftProgress else this.rightProgress)
                delayVisiblePositionJob?.cancel()

                playPosition.visibility = View.VISIBLE
                seekToCurrentPositionVideoProgress()
                delayPlayJob?.cancel()
                delayPlayJob = lifecycleScope.launch { playAfterRangeThumbReleaseDelay() }

            }
        }
    }

    /**
     * currentPosition is relative to the window, so scrollPos is added before seeking. Only
     * ACTION_UP and ACTION_CANCEL schedule a resume.
     */
    private val onCurrentSeekBarChangeListener = IxmeRioRangeSeekBar.OnCurrentSeekBarChangeListener { action, currentPosition ->
        when(action){
            // Down and move only seek and place the marker; no resume is scheduled until the
            // finger lifts.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                cropVideoView.seekTo(this.scrollPos + currentPosition)
                seekToCurrentPositionVideoProgress()
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                cropVideoView.seekTo(this.scrollPos + currentPosition)
                seekToCurrentPositionVideoProgress()

                delayPlayJob?.cancel()
                delayPlayJob = lifecycleScope.launch {
                    playAfterSeekBarChangeDelay()
                }

            }
        }
    }


    /**
     * Built by the initializer on first use. The lazy delegate means every later access returns
     * the same instance.
     */
    internal val viewModel: IxmeRioVideoEditorViewModel by lazy { IxmeRioVideoEditorViewModelInitializer(this).invoke() }

    /**
     * Yes cancels the progress view and then the view model's encode before dismissing; No just
     * dismisses and lets the encode continue.
     */
    private val encodingCancelDialog by lazy {
        IxmeRioCommonDialog(this).apply {
            titleView.text = getString(R.string.editor_modal_cancel_upload_ixmerio)
            contentView.isVisible = false
            confirmButton.text = getString(R.string.editor_yes_ixmerio)
            confirmButton.setOnClickListener {
                encodingProgressView.cancel()
                viewModel.cancelEncoding()
                dismiss()
            }
            cancelButton.text = getString(R.string.editor_no_ixmerio)
            cancelButton.setOnClickListener {
                dismiss()
            }
        }
    }

    /**
     * Number of edit buttons. It is -1 until assigned, and the button getters and buttonContainer
     * choose between the single and multi layouts from it.
     */
    internal var buttonTotalCount: Int = -1

    private val isMuted: Boolean
        get() = volumeRate == 0f

    /**
     * Read from the global editor data on every access, not cached.
     */
    private val minVideoDuration: Long
        get() = IxmeRioVideoEditor.data.minVideoDuration

    private val maxVideoDuration: Long
        get() = IxmeRioVideoEditor.data.maxVideoDuration

    /**
     * Example: with first visible position 3, item width 125 and that item's left at -40, the
     * distance is 375 + 40 = 415 px. When item 0 sits at left = margin, the result is -margin,
     * which the scroll listener treats as the strip's start.
     */
    private fun getScrollXDistance(): Int { //first Visible 보다 앞에 보이는 아이템이 있을 경우 그 길이를 포함해서 정확한 스크롤 거리 계산
        val position = (thumbnailRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val firstVisibleView = (thumbnailRecyclerView.layoutManager as LinearLayoutManager).findViewByPosition(position)
        val itemWidth = firstVisibleView?.width ?: 0
        val firstVisibleViewLeft = if (firstVisibleView != null)
            firstVisibleView.left
        else
            0
        return position * itemWidth - firstVisibleViewLeft
    }

    /**
     * Styles whichever button set the getters choose now, so it must run after buttonTotalCount
     * holds its final value or it styles the other layout.
     */
    internal fun setButtonResource(){
        playbackRateButton.setImageResource(IxmeRioVideoEditor.customizeData.mainData.videoPlaybackSpeedButtonRes)
        playbackRateButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.videoPlaybackSpeedButtonBackgroundRes)

        cropButton.setImageResource(IxmeRioVideoEditor.customizeData.mainData.videoCropButtonRes)
        cropButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.videoCropButtonBackgroundRes)

        volumeButton.setImageResource(IxmeRioVideoEditor.customizeData.mainData.videoVolumeButtonRes)
        volumeButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.videoVolumeButtonBackgroundRes)

        filterButton.setImageResource(IxmeRioVideoEditor.customizeData.mainData.videoFilterButtonRes)
        filterButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.videoFilterButtonBackgroundRes)
    }

    /**
     * Each handler first reports its click event. Tapping a button that is already selected resets
     * that edit to its default and leaves the state alone. Otherwise the tap toggles between that
     * button's panel and TRIM.
     */
    internal fun setButtonClickListener(){
        volumeButton.setOnClickListener {
            IxmeRioVideoEditor.handler.onEvent(this, "VIDEO_EDITOR_CLICK_VOLUME")
            if(volumeButton.isSelected) {
                restoreVolumeState()
                return@setOnClickListener
            }
            if(viewModel.state.value == IxmeRioVideoEditorState.VOLUME) {
                viewModel.setState(IxmeRioVideoEditorState.TRIM)
            } else {
                viewModel.setState(IxmeRioVideoEditorState.VOLUME)
            }
        }

        playbackRateButton.setOnClickListener {
            IxmeRioVideoEditor.handler.onEvent(this, "VIDEO_EDITOR_CLICK_PLAYBACK_SPEED")
            if(playbackRateButton.isSelected) {
                restorePlaybackRateState()
                return@setOnClickListener
            }
            if(viewModel.state.value == IxmeRioVideoEditorState.SPEED) {
                viewModel.setState(IxmeRioVideoEditorState.TRIM)
            } else {
                viewModel.setState(IxmeRioVideoEditorState.SPEED)
            }
        }

        cropButton.setOnClickListener{
            IxmeRioVideoEditor.handler.onEvent(this, "VIDEO_EDITOR_CLICK_CROP")
            if(cropButton.isSelected){
                restoreCropState()
                return@setOnClickListener
            }
            if(viewModel.state.value == IxmeRioVideoEditorState.CROP) {
                viewModel.setState(IxmeRioVideoEditorState.TRIM)
            } else {
                viewModel.setState(IxmeRioVideoEditorState.CROP)
            }
            // These run after the state change on every tap that is not a reset, so the overlay is
            // enabled, shown and marked selected even when the tap switches back to TRIM.
            cropVideoView.setCropViewEnabled(true)
            cropVideoView.setCropViewVisible(true)
            cropButton.isSelected = true
        }

        filterButton.setOnClickListener {
            IxmeRioVideoEditor.handler.onEvent(this, "VIDEO_EDITOR_CLICK_FILTER")
            if(filterButton.isSelected){
                restoreFilterState()
                return@setOnClickListener
            }
            if(viewModel.state.value == IxmeRioVideoEditorState.FILTER) {
                viewModel.setState(IxmeRioVideoEditorState.TRIM)
            } else {
                viewModel.setState(IxmeRioVideoEditorState.FILTER)
            }
        }
    }


//region button state restore

    private fun restoreVolumeState(){
        // Resets the panel, the player volume and the button highlight. volumeRate itself is not
        // touched here.
        volumeSelectView.initialize()
        cropVideoView.initializeVolume()
        volumeButton.isSelected = false
    }

    private fun restorePlaybackRateState(){
        // Resets the player and panel, sets the rate field back to 1.0 and clears the highlight,
        // so the cut-length text uses normal speed again.
        cropVideoView.initializePlaybackRate()
        playbackSelectView.initialize()
        currentPlaybackRate = 1.0f
        playbackRateButton.isSelected = false
    }


    private fun restoreCropState(){
        // Disables and hides the crop overlay and resets it to its initial frame.
        cropVideoView.setCropViewEnabled(false)
        cropVideoView.setCropViewVisible(false)
        cropVideoView.resetCropOverlayView()
        cropButton.isSelected = false
    }

    private fun restoreFilterState(){
        // Clears the selection in the view model first, then removes the filter from the player.
        viewModel.resetFilter()
        cropVideoView.initializeFilter()
        filterButton.isSelected = false
    }
//endregion

    override fun onBackPressed() {
        // System back uses the same path as the close button.
        cancel()
    }

    /**
     * Unwinds one level per press. During an encode it shows the cancel dialog, dismissing it
     * first if it is already open. In an edit panel it resets that panel's edit to its default,
     * not to its earlier value, and returns to TRIM. In TRIM it returns RESULT_CANCELED and
     * closes.
     */
    private fun cancel(){
        if(viewModel.isEncodingNow()){
            if(encodingCancelDialog.isShowing) encodingCancelDialog.dismiss()
            encodingCancelDialog.show()
        } else {
            if(viewModel.state.value != IxmeRioVideoEditorState.TRIM) {
                when(viewModel.state.value){
                    IxmeRioVideoEditorState.VOLUME -> {
                        restoreVolumeState()
                    }
                    IxmeRioVideoEditorState.SPEED -> {
                        restorePlaybackRateState()
                    }
                    IxmeRioVideoEditorState.CROP -> {
                        restoreCropState()
                    }
                    IxmeRioVideoEditorState.FILTER -> {
                        restoreFilterState()
                    }
                    else -> {}
                }
                viewModel.setState(IxmeRioVideoEditorState.TRIM)
                return
            }
            setResult(RESULT_CANCELED, intent)
            finish()
        }
    }

    private fun notifyEncodingError() {
        // Reports an encode failure to the SDK handler; the screen stays open.
        IxmeRioVideoEditor.handler.onError(this, IxmeRioCommonError(IxmeRioCommonErrorData.FAILED_ENCODING))
    }

    private val cutTimeGuide by lazy {
        findViewById<View>(R.id.cutTimeGuide)
    }

    /**
     * Stretches the guide between the two thumbs. With padding 40, thumbs at 100 and 600 and a
     * 1080 px screen, the margins are 140 on the left and 440 on the right. While averagePxMs is
     * still 0 (during initRangeSeekbar's first call), only the text is refreshed.
     */
    private fun refreshCutSecondLayout(leftPos: Float = 0f, rightPos: Float = 0f){

        if(averagePxMs > 0){
            val lp = cutTimeGuide.layoutParams as ConstraintLayout.LayoutParams
            val left = leftPos.toInt()
            val right = rightPos.toInt()
            lp.leftMargin = resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) + left
            lp.rightMargin = screenWidth() - resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding) - right
            cutTimeGuide.layoutParams = lp
        }
        refreshCutSecondText()

    }

    /**
     * The shown length is the playback time at the current speed. For example, a 10000 ms window
     * at 1.5× gives 6.67 s, which rounds to 7. The speed panel still receives the raw window
     * length in ms.
     */
    private fun refreshCutSecondText() {
        val timeMillis = rightProgress - leftProgress
        playbackSelectView.setCurrentMillis(timeMillis)
        cutSecondText.text = getString(R.string.editor_trim_cut_sec_ixmerio, round(timeMillis/currentPlaybackRate/1000).toInt())
    }


    /**
     * Results arrive as pairs of return code and result. A null result is ignored. Success also
     * needs encodeUri to be set; it then returns RESULT_OK with the result under const_edit_result
     * and notifies the handler, but does not finish the screen here. A cancel code does nothing,
     * and any other code reports an error.
     */
    private fun observeEncodingResult() {
        viewModel.encodeResult.observe(this) {
            val resultCode = it.first
            val encodeResult = it.second
            if (encodeResult == null) { //결과가 없다면 무시
                return@observe
            }

            if (resultCode == ReturnCode.SUCCESS && encodeUri != null) {
                if(encodingCancelDialog.isShowing) encodingCancelDialog.dismiss()
                val resultIntent = Intent().apply {
                    putExtra("const_edit_result", encodeResult)
                }
                setResult(RESULT_OK, resultIntent)
                IxmeRioVideoEditor.handler.onSuccess(this@IxmeRioVideoEditorActivity, encodeResult)
            } else if(resultCode == ReturnCode.CANCEL){
                //Do nothing
            } else {
                notifyEncodingError()
            }
        }
    }

    private fun observeFirstFrame(){
        viewModel.firstFrameBitmap.observe(this) { bitmap ->
            lifecycleScope.launch {
                // Each emitted frame is applied in its own coroutine on the lifecycle scope, so
                // the work stops with the activity.
                applyFirstFrame(this@IxmeRioVideoEditorActivity, bitmap)
            }
        }
    }

    /**
     * A non-empty filter name shows the intensity seeker and highlights the filter button. Null or
     * empty hides the seeker with INVISIBLE, which keeps its layout space.
     */
    private fun observeSelectFilter(){
        viewModel.selectedFilterLiveData.observe(this) {
            if(!it.isNullOrEmpty()) {
                filterSelectView.setVisibilitySeeker(View.VISIBLE)
            } else {
                filterSelectView.setVisibilitySeeker(View.INVISIBLE)
            }
            filterButton.isSelected = !it.isNullOrEmpty()
        }
    }

    private fun observeEditorState(){
        // Every state change first hides all panels and toolbars and then shows exactly one set;
        // any state not listed falls back to the default trim view.
        viewModel.state.observe(this){
            hideAllEditorView()
            when(it) {
                IxmeRioVideoEditorState.TRIM -> showTrimView()
                IxmeRioVideoEditorState.CROP -> showCropView()
                IxmeRioVideoEditorState.VOLUME -> showVolumeView()
                IxmeRioVideoEditorState.FILTER -> showFilterView()
                IxmeRioVideoEditorState.SPEED -> showSpeedView()
                else -> showDefaultView()
            }
        }
    }

    /**
     * Applies the customized confirm text, color and background. A click starts encoding only
     * after the window length passes isDurationValid.
     */
    private fun initEncodingButton(){
        encodingButton.setText(IxmeRioVideoEditor.customizeData.mainData.confirmButtonTextRes)
        encodingButton.setTextColor(IxmeRioVideoEditor.customizeData.mainData.confirmButtonTextColor)
        encodingButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.confirmButtonBackgroundRes)

        encodingButton.setOnClickListener {
            IxmeRioVideoEditor.handler.onEvent(this, "VIDEO_EDITOR_CLICK_CONFIRM")
            if(!isDurationValid()) return@setOnClickListener
            lifecycleScope.launch {
                startEncoding(this@IxmeRioVideoEditorActivity)
            }
        }
    }

    /**
     * Compares the raw window length with the configured bounds, without the speed adjustment. For
     * example, a 75000 ms window with a 60000 ms maximum shows the max alert with 60 (integer
     * seconds) and returns false.
     */
    private fun isDurationValid(): Boolean {
        val cropDuration = rightProgress - leftProgress
        if(cropDuration > IxmeRioVideoEditor.data.maxVideoDuration){
            customToast.setText(getString(R.string.editor_alert_max_duration_ixmerio, IxmeRioVideoEditor.data.maxVideoDuration/1000))
            customToast.show()
            return false
        }else if(cropDuration < IxmeRioVideoEditor.data.minVideoDuration){
            customToast.setText(getString(R.string.editor_alert_min_duration_ixmerio, IxmeRioVideoEditor.data.minVideoDuration/1000))
            customToast.show()
            return false
        }
        return true
    }

    /**
     * The bottom panels get the bottom system inset added to their margins, and the root gets the
     * top inset.
     */
    private fun initMargin() {
        listOf(
            volumeSelectView,
            filterSelectView,
            playbackSelectView,
            cropSelectView,
            trimmingView
        ).forEach {
            it.applyBottomInsetWithOriginalMargin()
        }
        parentView.applyTopInsetWithOriginalMargin()
    }

    /**
     * Shows the trim area and toolbar but leaves the button container hidden.
     */
    private fun showDefaultView(){
        trimmingView.visibility = View.VISIBLE
        trimToolbar.visibility = View.VISIBLE
    }

    private fun hideAllEditorView(){
        // buttonContainer is null while the button count is unknown, so the safe call skips it.
        // The trim area uses INVISIBLE to keep its space, while the panels use GONE.
        buttonContainer?.visibility = View.INVISIBLE
        trimmingView.visibility = View.INVISIBLE
        cropSelectView.visibility = View.GONE
        volumeSelectView.visibility = View.GONE
        filterSelectView.visibility = View.GONE
        playbackSelectView.visibility = View.GONE

        trimToolbar.visibility = View.GONE
        cropToolbar.visibility = View.GONE
        volumeToolbar.visibility = View.GONE
        filterToolbar.visibility = View.GONE
        playbackToolbar.visibility = View.GONE

        // Every state change disables crop interaction. Only showCropView and the crop button
        // enable it again.
        cropVideoView.setCropViewEnabled(false)
    }

    private fun showTrimView(){
        buttonContainer?.visibility = View.VISIBLE
        trimmingView.visibility = View.VISIBLE
        trimToolbar.visibility = View.VISIBLE
    }

    /**
     * The toolbar's cancel callback hides and disables the overlay, clears the crop highlight,
     * resumes playback and returns to TRIM. Unlike restoreCropState, it does not reset the
     * overlay.
     */
    private fun showCropView() {
        cropSelectView.visibility = View.VISIBLE
        cropToolbar.visibility = View.VISIBLE
        cropVideoView.setCropViewEnabled(true)
        cropToolbar.initialize(R.string.editor_header_headline_crop_ixmerio, null) {
            IxmeRioVideoEditor.handler.onEvent(this, "VIDEO_EDITOR_CLICK_CROP_CANCEL")
            cropVideoView.setCropViewEnabled(false)
            cropVideoView.setCropViewVisible(false)
            cropButton.isSelected = false
            videoPlay(true)
            viewModel.setState(IxmeRioVideoEditorState.TRIM)
        }

        cropToolbar.titleView.setText(IxmeRioVideoEditor.customizeData.cropData.titleTextRes)
        cropToolbar.titleView.setTextColor(IxmeRioVideoEditor.customizeData.cropData.titleTextColor)
        cropToolbar.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IxmeRioVideoEditor.customizeData.cropData.getTitleTextSize())
    }

    /**
     * The toolbar receives the volume at the moment the panel opens. On cancel, the Float it hands
     * back is applied to the field, the player and the slider. A non-Float value changes nothing,
     * and the panel stays open.
     */
    private fun showVolumeView() {
        volumeSelectView.visibility = View.VISIBLE
        volumeToolbar.visibility = View.VISIBLE

        volumeToolbar.initialize(R.string.editor_header_headline_volume_ixmerio, volumeRate) {
            IxmeRioVideoEditor.handler.onEvent(this, "VIDEO_EDITOR_CLICK_VOLUME_CANCEL")
            (it as? Float)?.let {
                volumeRate = it
                cropVideoView.setVolume(volumeRate)
                volumeSelectView.changeProgress(volumeRate)
                videoPlay(true)
                viewModel.setState(IxmeRioVideoEditorState.TRIM)
            }
        }
        volumeToolbar.titleView.setText(IxmeRioVideoEditor.customizeData.volumeData.titleTextRes)
        volumeToolbar.titleView.setTextColor(IxmeRioVideoEditor.customizeData.volumeData.titleTextColor)
        volumeToolbar.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IxmeRioVideoEditor.customizeData.volumeData.getTitleTextSize())
    }

    /**
     * The toolbar receives the current filter and intensity as a pair. On cancel, the pair it
     * returns is destructured and cast back to String and Number; a value of another type makes
     * the cast throw. It is then reapplied through the view model.
     */
    private fun showFilterView() {
        filterSelectView.visibility = View.VISIBLE
        filterToolbar.visibility = View.VISIBLE

        filterToolbar.initialize(R.string.editor_header_headline_filter_ixmerio, Pair(viewModel.selectedFilter, viewModel.selectedIntensity)){
            IxmeRioVideoEditor.handler.onEvent(this, "VIDEO_EDITOR_CLICK_FILTER_CANCEL")
            (it as? Pair<*,*>)?.let { (filterType, intensity) ->
                filterType as String
                intensity as Number
                cropVideoView.setFilterWithConfig(viewModel.selectFilter(filterType))
                cropVideoView.setFilterIntensity(viewModel.selectIntensity(intensity.toFloat()))
                filterSelectView.changeProgress(intensity.toFloat())

                videoPlay(true)
                viewModel.setState(IxmeRioVideoEditorState.TRIM)
            }
        }
        filterToolbar.titleView.setText(IxmeRioVideoEditor.customizeData.filterData.titleTextRes)
        filterToolbar.titleView.setTextColor(IxmeRioVideoEditor.customizeData.filterData.titleTextColor)
        filterToolbar.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IxmeRioVideoEditor.customizeData.filterData.getTitleTextSize())
    }

    /**
     * The toolbar gets the rate in effect when the panel opens. On cancel, the returned Float
     * restores the rate, the highlight, the player, the slider and the cut-length text.
     */
    private fun showSpeedView() {
        playbackSelectView.visibility = View.VISIBLE
        playbackToolbar.visibility = View.VISIBLE

        playbackToolbar.initialize(R.string.editor_header_headline_playback_ixmerio, currentPlaybackRate) {
            IxmeRioVideoEditor.handler.onEvent(this, "VIDEO_EDITOR_CLICK_PLAYBACK_SPEED_CANCEL")
            (it as? Float)?.let {
                currentPlaybackRate = it
                // The rate is compared as rendered by the ixmerio_editor_playback_rate string, so
                // any rate that formats as 1 counts as normal speed. The same test is used for
                // volume.
                playbackRateButton.isSelected = getString(R.string.ixmerio_editor_playback_rate, currentPlaybackRate).toFloatOrNull() != 1.0f
                cropVideoView.setPlaybackRate(currentPlaybackRate)
                playbackSelectView.changeProgress(currentPlaybackRate)
                refreshCutSecondText()
                videoPlay(true)
                viewModel.setState(IxmeRioVideoEditorState.TRIM)
            }
        }
        playbackToolbar.titleView.setText(IxmeRioVideoEditor.customizeData.playbackSpeedData.titleTextRes)
        playbackToolbar.titleView.setTextColor(IxmeRioVideoEditor.customizeData.playbackSpeedData.titleTextColor)
        playbackToolbar.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IxmeRioVideoEditor.customizeData.playbackSpeedData.getTitleTextSize())
    }

    /**
     * For a video longer than the maximum, the strip gets proportionally more thumbnails and
     * scrolls, while the seek bar spans only the maximum. Example: duration 90000, max 60000, 8
     * slots of 125 px gives a ratio of 1.5, so 12 thumbnails over 1500 px. averageMsPx is then
     * 90000 / 1500 = 60 ms per px, and with maxWidth 1000, averagePxMs is 1000 / 60000. A shorter
     * video uses 8 thumbnails and a seek bar spanning its whole length.
     */
    private fun initRangeSeekbar() {
        var exceedsMaxDuration = 0
        val effectiveThumbnailItemCount = if(duration > maxVideoDuration){
            exceedsMaxDuration = 1
            val durationRatio = (duration * 1f / maxVideoDuration)
            val target = durationRatio * thumbnailItemCount
            Math.rint(target.toDouble()).toInt()
        } else {
            thumbnailItemCount
        }
        thumbnailRecyclerView.layoutManager = layoutManager
        thumbnailRecyclerView.addItemDecoration(TrimThumbnailDecoration(this, effectiveThumbnailItemCount))

        if(exceedsMaxDuration != 0 ) {
            rangeSeekBar = IxmeRioRangeSeekBar(this, 0L, maxVideoDuration)
            rangeSeekBar?.selectedMinValue = 0L
            rangeSeekBar?.selectedMaxValue = maxVideoDuration
        } else {
            rangeSeekBar = IxmeRioRangeSeekBar(this, 0L, duration)
            rangeSeekBar?.selectedMinValue = 0L
            rangeSeekBar?.selectedMaxValue = duration
        }
        rangeSeekBar?.let {
            it.setTrimColor(IxmeRioVideoEditor.customizeData.mainData.trimColor)
            it.setHandleColor(IxmeRioVideoEditor.customizeData.mainData.trimHandleColor)
            it.minCutTime = minVideoDuration
            it.setOnRangeSeekBarChangeListener(onRangeSeekBarChangeListener)
            it.setOnCurrentSeekBarChangeListener(onCurrentSeekBarChangeListener)
        }

        // The non-null assertion holds because both branches above assign rangeSeekBar.
        rangeSeekbarContainer.addView(rangeSeekBar!!)

        // This runs while averagePxMs is still 0, so the marker is placed at the inset.
        seekToCurrentPositionVideoProgress()
        averageMsPx = duration * 1f / (maxWidth / thumbnailItemCount * effectiveThumbnailItemCount)
        viewModel.getThumbnails(this, 0L, duration, effectiveThumbnailItemCount)

        leftProgress = 0L
        rightProgress = if(exceedsMaxDuration == 0) duration else maxVideoDuration
        refreshCutSecondLayout()

        // Computed last, from the initial window. Later window changes do not recompute it.
        averagePxMs = (maxWidth * 1f / (rightProgress - leftProgress))
    }


    private fun initCropSelectView() {
        // The first callback toggles playback; the confirm callback keeps the crop and returns to
        // TRIM.
        cropSelectView.initialize({
            if(cropVideoView.isPlaying) videoPause() else videoPlay()
        }, {
            IxmeRioVideoEditor.handler.onEvent(this, "VIDEO_EDITOR_CLICK_CROP_CONFIRM")
            viewModel.setState(IxmeRioVideoEditorState.TRIM)
        })
    }

    private fun initVolumeSelectView() {
        volumeSelectView.initialize(
            volumeRate,
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Progress runs from 0 to 100, so 35 gives 0.35. The button is highlighted
                    // when the value formatted by ixmerio_editor_playback_rate does not read back
                    // as 1. Every change restarts playback with reset.
                    volumeRate = progress.toFloat() / 100
                    volumeButton.isSelected = getString(R.string.ixmerio_editor_playback_rate, volumeRate).toFloatOrNull() != 1.0f
                    cropVideoView.setVolume(volumeRate)
                    videoPlay(true)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {}

            },
            {
                if(cropVideoView.isPlaying) videoPause() else videoPlay()
            },
            {
                IxmeRioVideoEditor.handler.onEvent(this, "VIDEO_EDITOR_CLICK_VOLUME_CONFIRM")
                viewModel.setState(IxmeRioVideoEditorState.TRIM)
            }
        )
    }

    private fun initPlaybackSelectView() {
        playbackSelectView.initialize(currentPlaybackRate,
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The panel maps seek bar progress to a rate. A rate other than normal first
                // clears any toast, then warns with the max alert if isValidPlaybackRateMore is
                // false, or otherwise with the min alert if isValidPlaybackRateLess is false.
                currentPlaybackRate = playbackSelectView.changePlaybackRate(progress)
                playbackRateButton.isSelected = getString(R.string.ixmerio_editor_playback_rate, currentPlaybackRate).toFloatOrNull() != 1.0f
                cropVideoView.setPlaybackRate(currentPlaybackRate)
                refreshCutSecondText()
                videoPlay(true)
                if(playbackRateButton.isSelected) {
                    customToast.dismiss()
                    if(!playbackSelectView.isValidPlaybackRateMore){
                        customToast.setText(getString(
                            R.string.editor_alert_max_duration_ixmerio,
                            IxmeRioVideoEditor.data.maxVideoDuration / 1000
                        ))
                        customToast.show()
                    } else if(!playbackSelectView.isValidPlaybackRateLess) {
                        customToast.setText(getString(
                            R.string.editor_alert_min_duration_ixmerio,
                            IxmeRioVideoEditor.data.minVideoDuration / 1000
                        ))
                        customToast.show()
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        },{
            if(cropVideoView.isPlaying) videoPause() else videoPlay()
        },{
            IxmeRioVideoEditor.handler.onEvent(this, "VIDEO_EDITOR_CLICK_PLAYBACK_SPEED_CONFIRM")
            viewModel.setState(IxmeRioVideoEditorState.TRIM)
        })
    }

    /**
     * Starts from the current position if it lies inside the window with at least 300 ms left;
     * otherwise from leftProgress. Both ends are made window-relative and scaled by averagePxMs.
     * The end subtracts the marker width so the marker stops flush with the window edge. Example:
     * window 0..60000, position 30000, rate 2 and 1000/60000 px per ms give x 500 to 1000 minus
     * the width over 15000 ms.
     */
    private fun startVideoProgress() {
        playPosition.visibility = View.VISIBLE

        var startPosition: Long = if(cropVideoView.getCurrentPosition() >= leftProgress && rightProgress - cropVideoView.getCurrentPosition() >= 300) {
            cropVideoView.getCurrentPosition()
        } else {
            leftProgress
        }
        startPosition -= scrollPos

        var endPosition = rightProgress - scrollPos

        val lp = playPosition.layoutParams as ConstraintLayout.LayoutParams

        val startX = averagePxMs * startPosition
        val endX = averagePxMs * endPosition - playPosition.width

        val duration = endPosition - startPosition

        animator?.cancel()
        animator = ValueAnimator.ofFloat(startX, endX).apply {
            // A negative span, when the start lies past the end, gives a zero-length animation.
            this.duration = if(duration < 0) 0L else (duration / currentPlaybackRate).toLong()
            this.interpolator = LinearInterpolator()
            this.addUpdateListener { animation ->
                var animProgress = animation.animatedValue as Float

                lp.leftMargin = ceil(animProgress + margin).toInt()
                lp.rightMargin = margin
                playPosition.layoutParams = lp
            }
            start()
        }
    }

    /**
     * Uses the same start-position rule as startVideoProgress but sets the marker position once
     * instead of animating it.
     */
    internal fun seekToCurrentPositionVideoProgress(){
        playPosition.visibility = View.VISIBLE


        var startPosition: Long = if(cropVideoView.getCurrentPosition() >= leftProgress && rightProgress - cropVideoView.getCurrentPosition() >= 300) {
            cropVideoView.getCurrentPosition()
        } else {
            leftProgress
        }
        startPosition -= scrollPos
        val lp = playPosition.layoutParams as ConstraintLayout.LayoutParams
        val startX = averagePxMs * startPosition
        lp.leftMargin = ceil(startX).toInt() + margin
        lp.rightMargin = margin

        playPosition.layoutParams = lp
    }

    /**
     * Every 1000 ms, while the video plays and the activity is at least RESUMED, it checks whether
     * playback has passed the window end. Once either condition fails, the job cancels itself and
     * the next delay ends it. Int.MAX_VALUE iterations effectively means it runs until cancelled.
     */
    private fun getProgressResetTimerJob(): Job {
        return lifecycleScope.launch {
            if(!isActive) {
                cancel()
                return@launch
            }
            repeat(Int.MAX_VALUE) {
                val currentState = this@IxmeRioVideoEditorActivity.lifecycle.currentState
                if(cropVideoView.isPlaying && currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    videoProgressReset()
                } else {
                    cancel()
                }
                delay(1000)
            }
        }
    }

    /**
     * With under 500 ms left before the right edge, or when already past it, playback restarts
     * from leftProgress. It then restarts the marker animation and the once-a-second check, and
     * sets every panel to play mode.
     */
    internal fun videoPlay(isReset: Boolean = false){
        val currentPosition = cropVideoView.getCurrentPosition()
        val remainTime = rightProgress - currentPosition
        if(remainTime < 500) {
            cropVideoView.seekTo(leftProgress)
        }
        cropVideoView.playVideo(isReset)
        animator?.cancel()
        seekToCurrentPositionVideoProgress()
        startVideoProgress()
        progressResetTimerJob?.cancel()
        progressResetTimerJob = getProgressResetTimerJob()
        playbackSelectView.setPlayMode(true)
        cropSelectView.setPlayMode(true)
        filterSelectView.setPlayMode(true)
        volumeSelectView.setPlayMode(true)
    }

    /**
     * Stops the check first so it cannot restart playback. The player is only paused if it is
     * playing. Cancelling the animator leaves the marker where it is.
     */
    internal fun videoPause(isReset: Boolean = false){
        progressResetTimerJob?.cancel()
        if(cropVideoView.isPlaying){
            cropVideoView.pauseVideo(isReset)
        }
        animator?.cancel()
        playbackSelectView.setPlayMode(false)
        cropSelectView.setPlayMode(false)
        filterSelectView.setPlayMode(false)
        volumeSelectView.setPlayMode(false)
    }

    /**
     * Loops the window: once the position passes the right edge (capped at duration), it pauses,
     * seeks to the start, snaps the marker back and resumes after 300 ms. For example, window
     * 5000..20000 with position 20400 seeks to 5000 and plays again.
     */
    private fun videoProgressReset() {
        val currentPosition = cropVideoView.getCurrentPosition()
        val endPosition = if(rightProgress > duration) duration else rightProgress
        if (currentPosition > endPosition) {
            videoPause(true)
            cropVideoView.seekTo(leftProgress)
            animator?.cancel()
            seekToCurrentPositionVideoProgress()
            progressResetTimerJob?.cancel()
            delayPlayJob?.cancel()
            delayPlayJob = lifecycleScope.launch {
                delay(300)
                videoPlay(true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor_video_edit_ixmerio)
        with(supportActionBar) {
            this?.setDisplayHomeAsUpEnabled(false)
        }
        title = ""

        // The Uri goes to the view model before the observers below are registered.
        viewModel.setVideoUri(this, videoUri)

        viewModel.thumbnailData.observe(this) {
            thumbnailAdapter.submitList(it)
        }

        viewModel.videoInfo.observe(this){
            cropVideoView.setVideoUri(videoUri)
            cropVideoView.initBounds(it.width, it.height, it.rotationDegrees)
        }

        viewModel.videoExist.observe(this) {
            if (!it) {
                IxmeRioVideoEditor.handler.onError(this, IxmeRioCommonError(IxmeRioCommonErrorData.REMOVED_VIDEO))
                setResult(RESULT_CANCELED, intent)
                finish()
            }
        }

        observeEncodingResult()

        viewModel.encodingProgress.observe(this){
            encodingProgressView.setProgress(it)
        }

        // True locks every control and shows the progress view. False unlocks after a delay in a
        // coroutine. Null changes nothing.
        viewModel.isEncoding.observe(this) {
            if (it == true) {
                rangeSeekbarContainer.isEnabled = false
                rangeSeekBar?.isEnabled = false
                encodingButton.isEnabled = false
                playbackRateButton.isEnabled = false
                volumeButton.isEnabled = false
                cropButton.isEnabled = false
                filterButton.isEnabled = false
                cropVideoView.setCropViewEnabled(false)
                encodingProgressView.visibility = View.VISIBLE
            } else if (it == false) {
                lifecycleScope.launch {
                    enableEditControlsAfterDelay()
                }
            }
        }

        observeFirstFrame()
        observeSelectFilter()
        observeEditorState()
        // Finishes this instance when the companion finish() is called.
        closeLiveData.observeForStatic(this, 50L){
            finish()
        }

        // The frame is captured on the IO dispatcher; the result is applied back on the main
        // thread.
        lifecycleScope.launch {
            val backGroundBitmap = withContext(Dispatchers.IO) {
                captureVideoFrame()
            }
            cropVideoView.setBackgroundView(backGroundBitmap)
        }


        // This reads duration, so the blocking read happens here. It also asks for thumbnails
        // before the adapter is attached; they reach the adapter later through the thumbnailData
        // observer.
        initRangeSeekbar()

        thumbnailRecyclerView.itemAnimator = null
        thumbnailRecyclerView.adapter = thumbnailAdapter
        thumbnailRecyclerView.addOnScrollListener(onScrollListener)
        // Starts with an empty list until thumbnails arrive.
        thumbnailAdapter.submitList(listOf())


        initCropSelectView()
        initVolumeSelectView()
        initPlaybackSelectView()



        titleView.setText(IxmeRioVideoEditor.customizeData.mainData.titleTextRes)
        titleView.setTextColor(IxmeRioVideoEditor.customizeData.mainData.titleTextColor)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IxmeRioVideoEditor.customizeData.mainData.getTitleTextSize())
        backButton.setImageResource(IxmeRioVideoEditor.customizeData.mainData.backButtonRes)
        backButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.backButtonBackgroundRes)
        backButton.setOnClickListener {
            IxmeRioVideoEditor.handler.onEvent(this, "VIDEO_EDITOR_CLICK_CLOSE")
            cancel()
        }

        playPosition.setCornerRounded(2.toPx(this))
        playPosition.setBackgroundColor(IxmeRioVideoEditor.customizeData.mainData.trimColor)

        // The player calls back into this activity, so external play and pause keep the marker and
        // panels in step. Completion schedules a delayed resume after cancelling any pending one.
        cropVideoView.setListener(object : IxmeRioCropVideoView.Listener{
            override fun onPrepare() {
                lifecycleScope.launch {
                    prepareCropView()
                }
            }

            override fun onProgress(currPosition: Long) {
                // Stop when the playback position reaches the right edge of the trim window.
                if(currPosition >= rightProgress){
                    videoPause()
                }

            }

            override fun onPauseVideo() {
                videoPause()
            }

            override fun onPlayVideo() {
                videoPlay()
            }

            override fun onComplete() {
                delayPlayJob?.cancel()
                delayPlayJob = lifecycleScope.launch {
                    playAfterCompleteDelay()
                }
            }

            override fun onError(error: IxmeRioCommonError) {
                IxmeRioVideoEditor.handler.onError(this@IxmeRioVideoEditorActivity, error)
            }

        })


        cropVideoView.setCropColor(IxmeRioVideoEditor.customizeData.cropData.cropColor)

        //Enabled CropView only if button select
        cropVideoView.setCropViewEnabled(cropButton.isSelected)
        cropVideoView.setCropViewVisible(cropButton.isSelected)

        initEncodingButton()

        // A launch without a Uri is marked as removed in the view model; the observers are already
        // registered by this point.
        if(videoUri == null) {
            viewModel.setVideoRemoved()
        }

        // Runs last in onCreate, so the insets apply to views that are already set up.
        initMargin()

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A reused editor starts again on the new intent's video, since the uri and everything
        // onCreate set up are read from the intent.
        setIntent(intent)
        recreate()
    }

    override fun onResume() {
        super.onResume()
        // Only non-camera videos are checked for existence on each resume. The video view is
        // resumed and the crop overlay reset every time.
        if(!isCamera) {
            viewModel.checkFileExist(this)
        }
        cropVideoView.videoView.onResume()
        cropVideoView.resetCropOverlayView()
    }

    override fun onDestroy() {
        // Stops the marker animation and any pending resume. The lifecycle scope cancels its other
        // jobs itself.
        super.onDestroy()
        animator?.cancel()
        delayPlayJob?.cancel()
    }

    override fun onPause() {
        super.onPause()
        // Pauses with reset and then pauses and releases the video view; onResume resumes it
        // again.
        videoPause(true)
        cropVideoView.videoView.onPause()
        cropVideoView.videoView.release()
    }
}
