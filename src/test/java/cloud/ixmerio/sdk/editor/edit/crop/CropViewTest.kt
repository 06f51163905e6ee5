/*
 * Drives a crop view inside a video view with synthetic touch events under Robolectric, and checks
 * where its edges end up and the crop rectangle in clip pixels. setUp sizes the view so that one
 * view pixel is six clip pixels. Each test then reads edges() in view pixels and area() in clip
 * pixels. drag sends a down, a move and an up, so each gesture ends before the next one begins. A
 * separate test plays a short clip through the same view and then points it at a missing file.
 */
package cloud.ixmerio.sdk.editor.edit.crop

import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioCropVideoView
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioCropView
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioEdge
import cloud.ixmerio.sdk.testing.TestHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CropViewTest {
    private lateinit var video: IxmeRioCropVideoView
    private lateinit var crop: IxmeRioCropView

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        video = IxmeRioCropVideoView(activity)
        // A 1920x1080 clip in a 320 px wide view: the view becomes 320x180, 6 video px per view px.
        video.initBounds(1920, 1080, 0)
        val parent = FrameLayout(activity).apply { addView(video, FrameLayout.LayoutParams(320, 320)) }
        val exactly = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY)
        // The parent is 320 square with exact specs, yet the video view settles at 320x180, taking
        // its height from the clip's 1920:1080 ratio.
        repeat(2) { parent.requestLayout(); parent.measure(exactly, exactly); parent.layout(0, 0, 320, 320) }
        crop = video.findViewById(R.id.cropView)
        assertEquals(listOf(320, 180), listOf(video.width, video.height))
    }

    /**
     * Actions 0, 2 and 1 are down, move and up. The down uses (x0, y0), and the move and up both
     * use (x1, y1). Equal start and end points make a tap.
     */
    private fun drag(x0: Float, y0: Float, x1: Float, y1: Float) = listOf(0 to x0, 2 to x1, 1 to x1).forEach { (a, x) ->
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, if (a == 0) y0 else y1, 0))
    }

    private fun edges() = IxmeRioEdge.values().map { it.coordinate }
    private fun area() = video.cropArea.run { listOf(left, top, width, height) }

    @Test
    fun dragsResizeAndMoveTheWindowInsideTheBitmap() {
        assertEquals(listOf(0f, 0f, 320f, 180f), edges())
        drag(2f, 90f, 62f, 90f) // left edge
        drag(318f, 178f, 258f, 148f) // corner
        drag(150f, 75f, 130f, 85f) // inside: move
        // The left edge goes from 2 to 62, giving 60. The corner goes to (258,148), giving right
        // 260 and bottom 150. The move by (-20,+10) then shifts all four edges to 40, 10, 240,
        // 160.
        assertEquals(listOf(40f, 10f, 240f, 160f), edges())
        drag(150f, 80f, 500f, 80f) // stops at the bitmap edge
        // The +350 shift is clamped so that right stops at 320, and the width of 200 is kept, so
        // left becomes 120.
        assertEquals(listOf(120f, 10f, 320f, 160f), edges())
        // Each value is the view value times six: left 120 becomes 720, top 10 becomes 60, width
        // 200 becomes 1200 and height 150 becomes 900.
        assertEquals(listOf(720, 60, 1200, 900), area())

        var taps = 0
        crop.setListener { taps++ }
        drag(200f, 80f, 200f, 80f)
        assertEquals(1, taps)
        crop.isEnabledCrop = false
        drag(200f, 80f, 150f, 80f)
        assertEquals(listOf(120f, 10f, 320f, 160f), edges())
    }

    @Test
    fun withoutAListenerTheClipPlaysToItsEndAndAFailureShowsTheBackground() {
        video.setVideoUri(Uri.fromFile(TestHost.clip(1)))
        TestHost.waitUntil { video.videoView.player != null }
        video.playVideo()
        TestHost.waitUntil { !video.isPlaying }
        // With no listener set, playback stops on its own at the clip's end, about 1000 ms give or
        // take 100.
        assertEquals(1000.0, video.currentPosition.toDouble(), 100.0)
        video.setVideoUri(Uri.fromFile(File("/nonexistent/clip.mp4")))
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.videoBackgroundView).visibility)
    }

    @Test
    fun fixedRatioCornerDragKeepsRatio() {
        video.setFixedAspectRatio(true)
        video.setAspectRatio(1, 1)
        // A 1:1 window as tall as the view is 180 wide, centred at (320-180)/2 = 70 to 250.
        assertEquals(listOf(70f, 0f, 250f, 180f), edges())
        drag(70f, 0f, 110f, 20f) // top-left corner
        // The corner lands at top 20, so the side becomes 180-20 = 160 and left becomes 250-160 =
        // 90, not the dragged 110.
        assertEquals(listOf(90f, 20f, 250f, 180f), edges())
        assertEquals(listOf(540, 120, 960, 960), area())
    }
}
