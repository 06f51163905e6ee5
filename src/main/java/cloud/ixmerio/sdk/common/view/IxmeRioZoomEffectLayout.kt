/*
 * Shrinks the view given to setZoomView to 0.9 over 100 ms when a gesture starts anywhere in the
 * layout, and restores it when the gesture ends or is cancelled.
 */
package cloud.ixmerio.sdk.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/** A layout that shrinks its zoom view while it is pressed and restores it on release. */
class IxmeRioZoomEffectLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var zoomView: View? = null

    fun setZoomView(view: View) {
        zoomView = view
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> zoom(PRESSED_SCALE)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> zoom(1f)
        }
        // Events still go on unchanged, so children handle clicks as before.
        return super.dispatchTouchEvent(ev)
    }

    private fun zoom(scale: Float) {
        zoomView?.animate()?.scaleX(scale)?.scaleY(scale)?.setDuration(100)?.start()
    }

    private companion object {
        const val PRESSED_SCALE = 0.9f
    }
}
