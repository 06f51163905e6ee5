/*
 * Shows a text status for an editor task: preparing at zero, a clamped percentage, loading, or
 * cancelled encoding.
 */
package cloud.ixmerio.sdk.editor.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.IntRange
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.editor.R
import kotlin.jvm.JvmOverloads
import kotlin.math.min

class IxmeRioEditorProgressView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
): ConstraintLayout(context, attributeSet, defStyleAttr) {

    /**
     * Inflation is lazy and nothing triggers it in construction, so the layout stays empty until
     * one of the methods below first touches tvProgress.
     */
    private val view: View by lazy { View.inflate(context, R.layout.view_editor_progress_ixmerio, this) }
    private val progressBar: ProgressBar by lazy { view.findViewById(R.id.progressBar) }
    private val tvProgress: TextView by lazy { view.findViewById(R.id.tvProgress) }

    /**
     * Zero shows the preparing string instead of a percentage; above 100 is clamped by min, so 150
     * shows 100.
     */
    fun setProgress(@IntRange(from = 0, to = 100) progress: Int){
        if(progress ==0){
            tvProgress.text = context.getString(R.string.editor_preparing_ixmerio)
        }else {
            tvProgress.text = context.getString(R.string.editor_progress_ixmerio,min(progress,100))
        }
    }
    fun setLoading(){
        tvProgress.text = context.getString(R.string.editor_loading_ixmerio)
    }

    fun cancel(){
        tvProgress.text = context.getString(R.string.editor_encoding_cancel_ixmerio)
    }
}
