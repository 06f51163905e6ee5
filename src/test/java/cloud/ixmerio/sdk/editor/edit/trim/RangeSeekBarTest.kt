/*
 * Checks a trim range bar spanning 0 to 10 000 ms, laid out 1000 px wide, by dispatching touches
 * and recording what its listeners receive. Touch x positions are built from the same padding and
 * thumb-width dimensions the bar reads. usable is the track length left between the two thumbs, so
 * a fraction of it maps to the same fraction of the time range. minCutTime of 3000 ms is the
 * smallest span the bar is expected to allow.
 */
package cloud.ixmerio.sdk.editor.edit.trim

import android.view.MotionEvent
import android.view.View.MeasureSpec
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.edit.trim.view.IxmeRioRangeSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RangeSeekBarTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val pad = ctx.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_padding).toFloat()
    private val thumb = ctx.resources.getDimensionPixelOffset(R.dimen.ixmerio_video_edit_trim_thumb_width).toFloat()
    private val usable = 1000 - 2 * (pad + thumb)

    private fun bar() = IxmeRioRangeSeekBar(ctx, 0L, 10000L).apply {
        minCutTime = 3000L
        measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 60)
    }

    private fun touch(bar: IxmeRioRangeSeekBar, action: Int, x: Float) = bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 30f, 0))

    @Test
    fun maxThumbDragStopsAtMinCutTime() {
        val bar = bar()
        val calls = mutableListOf<List<Any>>()
        bar.setOnRangeSeekBarChangeListener { _, min, max, action, isMin, thumbPressed, lx, rx ->
            calls += listOf(action, min, max, isMin, thumbPressed, lx, rx)
        }
        // This is the centre of the max thumb, which starts at the right end of the bar.
        val maxThumbX = 1000 - pad - thumb / 2
        touch(bar, MotionEvent.ACTION_DOWN, maxThumbX)
        // Moving 0.4 of the track leftwards takes 4000 ms off the 10 000 ms end, giving about
        // 6000.
        touch(bar, MotionEvent.ACTION_MOVE, maxThumbX - usable * 0.4f)
        // A drag past the start is held at min plus minCutTime, 0 + 3000.
        touch(bar, MotionEvent.ACTION_MOVE, 0f)
        touch(bar, MotionEvent.ACTION_UP, 0f)

        // The recorded actions are down, move, move, up.
        assertEquals(listOf(0, 2, 2, 1), calls.map { it[0] })
        assertTrue(calls.all { it[3] == false && it[4] == IxmeRioRangeSeekBar.Thumb.MAX && it[1] == 0L })
        assertTrue("${calls[1]}", calls[1][2] as Long in 5950L..6050L)
        assertEquals(3000L, calls[3][2])
        assertEquals(3000L, bar.selectedMaxValue)
        // Outer edges of the thumbs, from the padding.
        assertEquals(0f, calls[3][5] as Float, 0.01f)
        // The right edge is the min thumb's width, plus 30% of the track (3000 of 10 000 ms), plus
        // the max thumb's width.
        assertEquals(usable * 0.3f + 2 * thumb, calls[3][6] as Float, 0.01f)
    }

    @Test
    fun currentPositionDragAndDisabled() {
        val bar = bar()
        val positions = mutableListOf<Pair<Int, Long>>()
        bar.setOnCurrentSeekBarChangeListener { action, pos -> positions += action to pos }
        // Half the track past the min thumb lands at about 5000 ms.
        touch(bar, MotionEvent.ACTION_DOWN, pad + thumb + usable / 2)
        touch(bar, MotionEvent.ACTION_UP, 1000f)
        assertEquals(0, positions[0].first)
        assertTrue(positions[0].second in 4990L..5010L)
        // An up at x = 1000, beyond the track end, clamps to the range end and is reported with
        // action 1.
        assertEquals(1 to 10000L, positions[1])

        bar.isEnabled = false
        // A disabled bar does not consume the touch and reports no position.
        assertFalse(touch(bar, MotionEvent.ACTION_DOWN, pad + thumb / 2))
        assertEquals(2, positions.size)
    }
}
