/*
 * Provides a slider panel for choosing playback speed. Seek bar progress maps linearly to a rate,
 * and each change recomputes the output length from currentMillis, shows it in whole seconds, and
 * enables the confirm button only while that length lies between the editor's minimum and maximum
 * durations. The caller installs its listeners through the four-argument initialize, and the
 * wrapper listener updates the label before forwarding each event. Hiding the view while the rate
 * is invalid snaps the slider back to the rate given to initialize and reports that progress to
 * the caller.
 */
package cloud.ixmerio.sdk.editor.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import kotlin.math.roundToInt

class IxmeRioPlaybackSelectView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
): ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Views are lazy, but init touches done and seekbarContainer, so the layout is inflated during
     * construction.
     */
    private val view by lazy { inflate(context, R.layout.view_editor_playback_select_ixmerio, this) }
    private val seekbarContainer by lazy { view.findViewById<View>(R.id.seekbarContainer) }
    private val seeker by lazy { view.findViewById<SeekBar>(R.id.seekbar) }
    private val seekerProgress by lazy { view.findViewById<TextView>(R.id.seekbarProgress) }
    private val totalSecond by lazy { view.findViewById<TextView>(R.id.totalSecond) }
    private val playButton by lazy { view.findViewById<ImageView>(R.id.playButton) }
    private val done by lazy { view.findViewById<TextView>(R.id.done) }

    /**
     * Only changePlaybackRate writes these flags. When the output is too long, the More flag is
     * false; when it is too short, the Less flag is false; when it is in range, all three are
     * true.
     */
    var isValidPlaybackRate = true
        private set
    var isValidPlaybackRateMore = true
        private set
    var isValidPlaybackRateLess = true
        private set

    private var onRestoreListener : (() -> Unit)? = null

    private var currentPlaybackRate = 1.0f
    /**
     * Holds the editor's maximum duration until setCurrentMillis supplies the real clip length.
     */
    private var currentMillis = IxmeRioVideoEditor.data.maxVideoDuration

    init {
        done.setText(IxmeRioVideoEditor.customizeData.playbackSpeedData.confirmButtonTextRes)
        done.setTextColor(IxmeRioVideoEditor.customizeData.playbackSpeedData.confirmButtonTextColor)
        done.setBackgroundResource(IxmeRioVideoEditor.customizeData.playbackSpeedData.confirmButtonBackgroundRes)

        seekbarContainer.setBackgroundResource(IxmeRioVideoEditor.customizeData.playbackSpeedData.sliderBackgroundRes)
    }

    fun initialize() {
        // Sets the slider to rate 1.0 without installing any listener. A later hide then finds no
        // restore action to run.
        changeProgress(1f)
    }

    fun initialize(
        currentPlaybackRate: Float,
        onSeekBarChangeListener: SeekBar.OnSeekBarChangeListener,
        onPlayListener: OnClickListener,
        onCloseListener: OnClickListener
    ) {
        seeker.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val currentPlaybackRate = changePlaybackRate(progress)
                seekerProgress.text = context.getString(R.string.ixmerio_editor_playback_rate_unit, currentPlaybackRate)
                onSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                onSeekBarChangeListener.onStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                onSeekBarChangeListener.onStopTrackingTouch(seekBar)
            }

        })

        // The wrapper is installed first, so if the progress value actually changes, it fires with
        // fromUser false and updates the label and the validity flags.
        changeProgress(currentPlaybackRate)

        // Restores the seek bar to the rate passed in when the view is hidden with an invalid rate
        onRestoreListener = {
            onSeekBarChangeListener.onProgressChanged(seeker, changeProgress(currentPlaybackRate), false)
        }

        playButton.setOnClickListener(onPlayListener)
        done.setOnClickListener(onCloseListener)


    }

    fun setPlayMode(isPlaying: Boolean) {
        if (isPlaying) {
            playButton.setImageResource(IxmeRioVideoEditor.customizeData.playbackSpeedData.pauseButtonRes)
            playButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.playbackSpeedData.pauseButtonBackgroundRes)
        }
        else {
            playButton.setImageResource(IxmeRioVideoEditor.customizeData.playbackSpeedData.playButtonRes)
            playButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.playbackSpeedData.playButtonBackgroundRes)
        }
    }

    fun changePlaybackRate(progress: Int): Float {
        // Each progress step adds 0.015 to the rate. For example, progress 0 gives 0.5 and
        // progress 33 gives 0.995.
        currentPlaybackRate = 0.5f + progress * 0.015f

        // Redraws the seconds label with the new rate, using the stored clip length.
        setCurrentMillis(currentMillis)

        // This compares the output length in milliseconds, not seconds. For example, 30000 ms at
        // rate 0.5 gives 60000 ms, which is checked against maxVideoDuration before the minimum is
        // tested.
        if (currentMillis / currentPlaybackRate > IxmeRioVideoEditor.data.maxVideoDuration) {
            done.isEnabled = false
            isValidPlaybackRate = false
            isValidPlaybackRateMore = false
            isValidPlaybackRateLess = true
        }
        else {
            if (currentMillis / currentPlaybackRate < IxmeRioVideoEditor.data.minVideoDuration) {
                done.isEnabled = false
                isValidPlaybackRate = false
                isValidPlaybackRateMore = true
                isValidPlaybackRateLess = false
            }
            else {
                done.isEnabled = true
                isValidPlaybackRate = true
                isValidPlaybackRateMore = true
                isValidPlaybackRateLess = true
            }
        }

        return currentPlaybackRate
    }

    fun changeProgress(playbackRate: Float): Int {
        // Inverse of changePlaybackRate, rounded to the nearest step: 1.0 gives 33, which maps back
        // to 0.995, and a rate the slider produced gives back its own progress.
        val progress = (((playbackRate - 0.5) * 1000f) / 15f).roundToInt()
        // SeekBar clamps the value to its range and calls the listener only when the value
        // changes.
        seeker.progress = progress

        return progress
    }

    fun setCurrentMillis(currentMillis: Long) {
        this.currentMillis = currentMillis
        // The calculation divides in floating point, then rounds half to even. For example, 10000
        // ms at rate 1.5 gives 6.67 s, which shows as 7.
        val totalSecondFloat = Math.rint(((currentMillis / currentPlaybackRate) / 1000).toDouble()).toFloat()
        val totalSecond = totalSecondFloat.toInt()
        this.totalSecond.text = context.getString(R.string.editor_trim_cut_sec_ixmerio, totalSecond)
    }

    override fun setVisibility(visibility: Int) {
        if (visibility != View.VISIBLE) {
            // The restore action exists only after the four-argument initialize; before that,
            // hiding does nothing extra.
            if (!isValidPlaybackRate) {
                onRestoreListener?.invoke()
            }
        }

        super.setVisibility(visibility)
    }

}
