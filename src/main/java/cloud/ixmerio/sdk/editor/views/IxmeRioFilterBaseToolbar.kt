/*
 * Header for a filter screen with a title and a styled back button. initialize sets the title and
 * stores a value. A back tap hands that value to the caller's close callback.
 */
package cloud.ixmerio.sdk.editor.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import kotlin.jvm.JvmOverloads

internal class IxmeRioFilterBaseToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): ConstraintLayout(context, attrs, defStyleAttr) {
    private val view: View by lazy { View.inflate(context, R.layout.view_editor_filter_base_toolbar_ixmerio, this) }
    /**
     * Public, so callers can change the title after initialize.
     */
    val titleView : TextView by lazy { view.findViewById(R.id.title) }
    private val backButton : ImageView by lazy { view.findViewById(R.id.backButton) }
    /**
     * Stays null until initialize runs; it is opaque here and only handed back on close.
     */
    private var restoreValue : Any? = null

    init {
        backButton.setImageResource(IxmeRioVideoEditor.customizeData.mainData.closeButtonRes)
        backButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.closeButtonBackgroundRes)

    }
    /**
     * Calling this again replaces the title, the stored value and the click listener.
     */
    fun initialize(@StringRes titleResource: Int,restoreValue : Any?, onCloseListener : (Any?) -> Unit){
        titleView.setText(titleResource)
        this.restoreValue = restoreValue
        // The lambda reads this.restoreValue when tapped, not when set, so it passes the latest
        // stored value.
        backButton.setOnClickListener {
            onCloseListener(this.restoreValue)
        }
    }
}
