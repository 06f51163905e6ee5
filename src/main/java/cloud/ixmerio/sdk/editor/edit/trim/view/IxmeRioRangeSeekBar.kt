/*
 * Lets the user pick a trim range with two thumbs, or scrub the position between them. A thumb
 * drag keeps the thumbs at least minCutTime apart. Each gesture is reported on down, on every
 * move, and on up or cancel: thumb drags go to the range listener and position drags to the
 * current listener.
 */
package cloud.ixmerio.sdk.editor.edit.trim.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorInt
import cloud.ixmerio.sdk.editor.R

/**
 * Trim strip over the thumbnails: two thumbs, each trim_thumb_width wide, inside trim_padding on
 * each side, frame the selected range [selectedMinValue, selectedMaxValue] (ms) of
 * absoluteMinValue..absoluteMaxValue, so a value's x is padding + thumb width + its share of the
 * width between the thumbs. A touch between the thumbs drags the current position instead.
 */
class IxmeRioRangeSeekBar(
    context: Context,
    private val absoluteMinValue: Long,
    private val absoluteMaxValue: Long
) : View(context) {

    enum class Thumb { MIN, MAX }

    fun interface OnRangeSeekBarChangeListener {
        fun onRangeSeekBarValuesChanged(
            bar: IxmeRioRangeSeekBar, minValue: Long, maxValue: Long, action: Int, isMin: Boolean,
            pressedThumb: Thumb, leftThumbX: Float, rightThumbX: Float
        )
    }

    fun interface OnCurrentSeekBarChangeListener {
        fun onCurrentSeekBarValueChanged(action: Int, currentPosition: Long)
    }

    private val padding = resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding).toFloat()
    private val thumbWidth = resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_thumb_width).toFloat()
    private val lineWidth = 2 * resources.displayMetrics.density
    private val trimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; strokeWidth = lineWidth; strokeCap = Paint.Cap.ROUND }
    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }

    private var rangeListener: OnRangeSeekBarChangeListener? = null
    private var currentListener: OnCurrentSeekBarChangeListener? = null
    /**
     * Gesture state set on ACTION_DOWN: the grabbed thumb, whether the position is being dragged
     * instead, and the finger's offset from the thumb's inner edge.
     */
    private var pressedThumb: Thumb? = null
    private var draggingCurrent = false
    private var dragOffset = 0f

    /** The thumbs are never dragged closer than this, in ms. */
    var minCutTime: Long = 0L

    var selectedMinValue: Long = absoluteMinValue
        set(value) {
            // maxOf keeps the bounds ordered, so coerceIn can't throw when the max lies below
            // absoluteMinValue. Neither setter applies minCutTime.
            field = value.coerceIn(absoluteMinValue, maxOf(absoluteMinValue, selectedMaxValue))
            invalidate()
        }

    var selectedMaxValue: Long = absoluteMaxValue
        set(value) {
            // The max stays between the current min and absoluteMaxValue, with minOf keeping the
            // bounds ordered.
            field = value.coerceIn(minOf(selectedMinValue, absoluteMaxValue), absoluteMaxValue)
            invalidate()
        }

    fun setTrimColor(@ColorInt color: Int) {
        trimPaint.color = color
        invalidate()
    }

    fun setHandleColor(@ColorInt color: Int) {
        handlePaint.color = color
        invalidate()
    }

    fun setOnRangeSeekBarChangeListener(listener: OnRangeSeekBarChangeListener?) {
        rangeListener = listener
    }

    fun setOnCurrentSeekBarChangeListener(listener: OnCurrentSeekBarChangeListener?) {
        currentListener = listener
    }

    /**
     * Both values are at least 1, so the value-to-x mappings never divide by zero, e.g. before
     * layout or for a zero-length clip.
     */
    private val usableWidth get() = (width - 2 * (padding + thumbWidth)).coerceAtLeast(1f)
    private val span get() = (absoluteMaxValue - absoluteMinValue).coerceAtLeast(1L)

    /**
     * E.g. padding 16, thumbWidth 24, usableWidth 300 and values 0..60000 map 30000 to 16 + 24 +
     * 150 = 190.
     */
    private fun valueToX(value: Long) = padding + thumbWidth + (value - absoluteMinValue) * usableWidth / span

    /**
     * The inverse of valueToX, truncated and clamped to the absolute range; with the numbers
     * above, x 190 gives 30000 and x 0 gives 0.
     */
    private fun xToValue(x: Float) =
        (absoluteMinValue + ((x - padding - thumbWidth) / usableWidth * span).toLong()).coerceIn(absoluteMinValue, absoluteMaxValue)

    /**
     * Measures from each thumb's centre, half a thumb outside the range; beyond one thumb width
     * from both there is no hit, and a tie goes to MIN.
     */
    private fun findThumb(x: Float): Thumb? {
        val minX = valueToX(selectedMinValue) - thumbWidth / 2
        val maxX = valueToX(selectedMaxValue) + thumbWidth / 2
        val dMin = Math.abs(x - minX)
        val dMax = Math.abs(x - maxX)
        return when {
            minOf(dMin, dMax) > thumbWidth -> null
            dMin <= dMax -> Thumb.MIN
            else -> Thumb.MAX
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {
            pressedThumb = findThumb(event.x)
            draggingCurrent = pressedThumb == null && event.x > valueToX(selectedMinValue) && event.x < valueToX(selectedMaxValue)
            // A touch on neither a thumb nor the range is refused, leaving the gesture to others.
            if (pressedThumb == null && !draggingCurrent) return false
            // Keeps the grabbed edge at a fixed distance from the finger, so grabbing a thumb
            // off-centre doesn't make it jump.
            dragOffset = pressedThumb?.let { valueToX(if (it == Thumb.MIN) selectedMinValue else selectedMaxValue) - event.x } ?: 0f
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        // Actions above ACTION_CANCEL, such as a second pointer going down or up, are consumed
        // without effect.
        if (action > MotionEvent.ACTION_CANCEL) return true
        val thumb = pressedThumb
        if (thumb != null) {
            if (action != MotionEvent.ACTION_DOWN) {
                val value = xToValue(event.x + dragOffset)
                if (thumb == Thumb.MIN) {
                    // E.g. with max 20000 and minCutTime 3000, the min can't go past 17000.
                    selectedMinValue = maxOf(absoluteMinValue, minOf(value, selectedMaxValue - minCutTime))
                } else {
                    selectedMaxValue = minOf(absoluteMaxValue, maxOf(value, selectedMinValue + minCutTime))
                }
            }
            // The x values passed are the thumbs' outer edges, measured from the padding.
            rangeListener?.onRangeSeekBarValuesChanged(
                this, selectedMinValue, selectedMaxValue, action, thumb == Thumb.MIN, thumb,
                valueToX(selectedMinValue) - thumbWidth - padding, valueToX(selectedMaxValue) + thumbWidth - padding
            )
        } else if (draggingCurrent) {
            // The position is clamped to the range, because the finger may leave it during the
            // drag.
            currentListener?.onCurrentSeekBarValueChanged(action, xToValue(event.x).coerceIn(selectedMinValue, selectedMaxValue))
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pressedThumb = null
            draggingCurrent = false
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = valueToX(selectedMinValue)
        val right = valueToX(selectedMaxValue)
        val h = height.toFloat()
        canvas.drawRect(padding, 0f, left - thumbWidth, h, dimPaint)
        canvas.drawRect(right + thumbWidth, 0f, width - padding, h, dimPaint)
        canvas.drawRect(left, 0f, right, lineWidth, trimPaint)
        canvas.drawRect(left, h - lineWidth, right, h, trimPaint)
        canvas.drawRoundRect(left - thumbWidth, 0f, left, h, lineWidth, lineWidth, trimPaint)
        canvas.drawRoundRect(right, 0f, right + thumbWidth, h, lineWidth, lineWidth, trimPaint)
        for (cx in floatArrayOf(left - thumbWidth / 2, right + thumbWidth / 2)) {
            canvas.drawLine(cx, h * 3 / 8, cx, h * 5 / 8, handlePaint)
        }
    }
}
