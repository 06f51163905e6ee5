/*
 * Inflates the crop-mode control bar into this layout, styling its confirm button from the
 * editor's crop customization during construction. The host calls initialize to attach play and
 * close handlers, then calls setPlayMode whenever playback changes so the icon stays in step. The
 * view never tracks playback state itself.
 */
package cloud.ixmerio.sdk.editor.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import kotlin.jvm.JvmOverloads

class IxmeRioCropSelectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val ctx: Context = context
    /**
     * Lazy, so the layout is inflated into this view on first access; the init block reading done
     * triggers that during construction.
     */
    private val view: View by lazy { View.inflate(ctx, R.layout.view_editor_crop_select_ixmerio, this) }
    private val playButton: ImageView by lazy { view.findViewById(R.id.playButton) }
    private val done: TextView by lazy { view.findViewById(R.id.done) }

    /**
     * Styling values are read from the shared crop customization once here, so later changes to it
     * do not restyle the confirm button.
     */
    init {
        done.setText(IxmeRioVideoEditor.customizeData.cropData.confirmButtonTextRes)
        done.setTextColor(IxmeRioVideoEditor.customizeData.cropData.confirmButtonTextColor)
        done.setBackgroundResource(IxmeRioVideoEditor.customizeData.cropData.confirmButtonBackgroundRes)
    }

    fun initialize(
        onPlayListener: OnClickListener,
        onCloseListener: OnClickListener
    ) {
        playButton.setOnClickListener(onPlayListener)
        done.setOnClickListener(onCloseListener)
    }

    /**
     * Only swaps the icon and background, e.g. true shows the pause resources; the click listener
     * from initialize stays the same.
     */
    fun setPlayMode(isPlaying : Boolean){
        if(isPlaying){
            playButton.setImageResource(IxmeRioVideoEditor.customizeData.cropData.pauseButtonRes)
            playButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.cropData.pauseButtonBackgroundRes)
        }else {
            playButton.setImageResource(IxmeRioVideoEditor.customizeData.cropData.playButtonRes)
            playButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.cropData.playButtonBackgroundRes)
        }
    }
}
