/*
 * Provides a slider panel for volume, where seek bar progress is the volume times 100 and the
 * label shows that raw progress number. Styling from the volume customization data is applied at
 * construction. The caller then passes the starting volume and listeners to initialize, and each
 * seek bar event is forwarded after the label is updated.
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

class IxmeRioVolumeSelectView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
): ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Inflation happens when init first reads done and seekerContainer, not on first later use.
     */
    private val view by lazy { inflate(context, R.layout.view_editor_volume_select_ixmerio, this) }
    private val seekerContainer by lazy { view.findViewById<View>(R.id.seekbarContainer) }
    private val seeker by lazy { view.findViewById<SeekBar>(R.id.seekbar) }
    private val seekerProgress by lazy { view.findViewById<TextView>(R.id.seekbarProgress) }
    private val playButton by lazy { view.findViewById<ImageView>(R.id.playButton) }
    private val done by lazy { view.findViewById<TextView>(R.id.done) }

    init {
        done.setText(IxmeRioVideoEditor.customizeData.volumeData.confirmButtonTextRes)
        done.setTextColor(IxmeRioVideoEditor.customizeData.volumeData.confirmButtonTextColor)
        done.setBackgroundResource(IxmeRioVideoEditor.customizeData.volumeData.confirmButtonBackgroundRes)

        seekerContainer.setBackgroundResource(IxmeRioVideoEditor.customizeData.volumeData.sliderBackgroundRes)
    }

    /**
     * Sets the slider to 100 without attaching listeners, so the caller is not notified.
     */
    fun initialize() {
        changeProgress(1f)
    }

    fun initialize(
        volume: Float,
        onSeekBarChangeListener: SeekBar.OnSeekBarChangeListener,
        onPlayListener: OnClickListener,
        onCloseListener: OnClickListener
    ) {
        seeker.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Shows the integer progress, not a percent sign or a fractional volume.
                seekerProgress.text = "$progress"
                onSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                onSeekBarChangeListener.onStartTrackingTouch(seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                onSeekBarChangeListener.onStopTrackingTouch(seekBar)
            }

        })

        // The wrapper is already installed, so a changed value is forwarded with fromUser false.
        // The label is also set directly, so it stays correct when the value does not change.
        changeProgress(volume)

        playButton.setOnClickListener(onPlayListener)
        done.setOnClickListener(onCloseListener)
    }

    fun changeProgress(volume: Float) {
        // toInt truncates toward zero, so a volume of 0.557 becomes 55. SeekBar then clamps any
        // value outside its range.
        val progress = (volume * 100).toInt()
        seeker.progress = progress
        seekerProgress.text = "$progress"
    }

    fun setPlayMode(isPlaying: Boolean) {
        if (isPlaying) {
            playButton.setImageResource(IxmeRioVideoEditor.customizeData.volumeData.pauseButtonRes)
            playButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.volumeData.pauseButtonBackgroundRes)
        }
        else {
            playButton.setImageResource(IxmeRioVideoEditor.customizeData.volumeData.playButtonRes)
            playButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.volumeData.playButtonBackgroundRes)
        }
    }

}
