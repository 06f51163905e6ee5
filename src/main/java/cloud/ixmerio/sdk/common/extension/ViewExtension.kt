package cloud.ixmerio.sdk.common.extension

import android.graphics.Outline
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Clips the view to a rectangle with corners of radius pixels. */
fun View.setCornerRounded(radius: Float) {
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
    }
    clipToOutline = true
}

/** Top margin becomes the margin the view has now plus the status bar inset. */
fun View.applyTopInsetWithOriginalMargin() = applyInsetToMargin(true)

/** Bottom margin becomes the margin the view has now plus the navigation bar inset. */
fun View.applyBottomInsetWithOriginalMargin() = applyInsetToMargin(false)

private fun View.applyInsetToMargin(top: Boolean) {
    val lp = layoutParams as? ViewGroup.MarginLayoutParams
    val original = (if (top) lp?.topMargin else lp?.bottomMargin) ?: 0
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            if (top) it.topMargin = original + bars.top else it.bottomMargin = original + bars.bottom
            v.layoutParams = it
        }
        insets
    }
    ViewCompat.requestApplyInsets(this)
}
