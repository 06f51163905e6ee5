/*
 * A custom view that lets the user drag a fixed-size white frame across its width while the areas
 * to the left and right of the frame are dimmed, reporting the touch position as a fraction of the
 * width. Touches store an unclamped frame position and notify the listener, and onDraw clamps that
 * position so the frame stays inside the view. In camera-roll mode, or when disabled, the whole
 * view is dimmed and no frame is drawn.
 */
package cloud.ixmerio.sdk.editor.cover

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorInt
import cloud.ixmerio.sdk.common.extension.toPx
import kotlin.math.max
import kotlin.math.min

class IxmeRioCoverSeekBar
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var sliderRadius: Float = 4.toPx(context)
    private val strokeSize = 2.toPx(context)
    private val rectWidth = 42.toPx(context)
    // The frame's bottom edge ends exactly at rectHeight, which is 67dp minus one stroke width.
    private val rectHeight = 67.toPx(context) - strokeSize
    // rectX is the frame's left edge taken from the last touch, and it may lie outside the view;
    // clamping happens only in onDraw.
    private var rectX: Float = 0f
    private var rectY: Float = 0f

    private val paint = Paint().apply {
        color = Color.WHITE
        strokeWidth = strokeSize
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    var isCameraRollMode: Boolean = false
        set(value) {
            // invalidate only schedules a redraw, so the new value is already stored by the time
            // onDraw runs.
            invalidate()
            field = value
        }

    private val paintBackground = Paint().apply {
        color = Color.parseColor("#64000000")
        style = Paint.Style.FILL
    }

    private var listener: OnIxmeRioCoverSeekBarListener? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isCameraRollMode && isEnabled) {
            // The left dim ends at the clamped frame edge, for example with width 300, rectWidth
            // 126 and stroke 6, a rectX of -50 becomes 3 and 250 becomes 174.
            canvas.drawRect(
                0f,
                0f,
                min(max(rectX, strokeSize / 2), measuredWidth - rectWidth),
                measuredHeight.toFloat(),
                paintBackground
            )
            // The right dim starts at the frame's right edge, whose clamp bound is reduced by half
            // a stroke.
            canvas.drawRect(
                min(max(rectX, strokeSize / 2), measuredWidth - rectWidth - strokeSize / 2) + rectWidth,
                0f,
                measuredWidth.toFloat(),
                measuredHeight.toFloat(),
                paintBackground
            )
            // The rounded-rect overload that takes plain coordinates needs API 21, so older
            // devices get square corners.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(
                    min(max(rectX, strokeSize / 2), measuredWidth - rectWidth) + strokeSize / 2,
                    strokeSize / 2,
                    min(max(rectX, strokeSize / 2), measuredWidth - rectWidth - strokeSize / 2) + rectWidth,
                    strokeSize / 2 + rectHeight - strokeSize / 2,
                    sliderRadius,
                    sliderRadius,
                    paint
                )
            } else {
                canvas.drawRect(
                    min(max(rectX, strokeSize / 2), measuredWidth - rectWidth),
                    strokeSize / 2,
                    min(max(rectX, strokeSize / 2), measuredWidth - rectWidth - strokeSize / 2) + rectWidth,
                    strokeSize / 2 + rectHeight - strokeSize / 2,
                    paint
                )
            }
        } else {
            canvas.drawRect(
                0f,
                0f,
                measuredWidth.toFloat(),
                measuredHeight.toFloat(),
                paintBackground
            )
        }
    }

    // Neither setter invalidates, so the change shows only at the next redraw.
    fun setSliderThumbColor(@ColorInt color: Int) {
        this.paint.color = color
    }

    fun setSliderThumbRadius(radius: Float) {
        this.sliderRadius = radius
    }

    fun setProgressListener(listener: OnIxmeRioCoverSeekBarListener) {
        this.listener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val action = event?.action
        val actionDown = action == MotionEvent.ACTION_DOWN
        val actionUp = action == MotionEvent.ACTION_UP
        val actionMove = action == MotionEvent.ACTION_MOVE
        if (event != null && (actionDown || actionUp || actionMove)) {
            // Progress is not clamped, so x = 150 on a 300-wide view gives 0.5, and a drag past
            // either edge gives a value below 0 or above 1.
            listener?.onProgress(event.x / measuredWidth)
            // Centres the frame horizontally on the finger.
            rectX = event.x - rectWidth / 2
            rectY = event.y - rectHeight / 2
            invalidate()
        }
        // Returning true for every event keeps the rest of the gesture coming to this view, even
        // when it is disabled.
        return true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Redraws so the view switches between the framed and the fully dimmed state.
        invalidate()
    }
}
