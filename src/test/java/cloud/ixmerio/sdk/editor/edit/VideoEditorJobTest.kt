/*
 * Runs the video editor through IxmeRioVideoEditor.start on real clips. open builds a host, starts
 * the editor with a handler that records the result, event names, errors and cancels, and keeps
 * the launch intent. It opens IxmeRioVideoEditorActivity through TestHost.opened and waits until
 * the player, thumbnails and buttons are ready. The helpers click, slide and drag each idle the
 * main looper afterwards, so posted work runs before the next step. State comes from the view
 * model and the player's shadow. The encoding test checks the output with ffprobe and compares the
 * local files with the bytes served at the result URLs.
 */
package cloud.ixmerio.sdk.editor.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.view.IxmeRioCommonDialog
import cloud.ixmerio.sdk.editor.IxmeRioEditorLocalData
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorData
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorHandler
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioEdge
import cloud.ixmerio.sdk.editor.edit.trim.adapter.IxmeRioTrimThumbnailAdapter
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterData
import cloud.ixmerio.sdk.filter.parser.CGEconfigParser
import cloud.ixmerio.sdk.testing.TestHost
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.Job
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The video editor job through IxmeRioVideoEditor.start on a real clip and the service stand-in. */
@RunWith(RobolectricTestRunner::class)
class VideoEditorJobTest {
    /**
     * Names are stored without the VIDEO_EDITOR_CLICK_ prefix, for example VOLUME_CONFIRM.
     */
    private val events = mutableListOf<String>()
    private val errors = mutableListOf<IxmeRioCommonError>()
    private var result: IxmeRioEditorResultData? = null
    private var cancels = 0
    private lateinit var host: ComponentActivity
    /**
     * The intent the host launched, needed later to hand the editor's result back to the host
     * through receiveResult.
     */
    private lateinit var started: Intent
    private lateinit var controller: ActivityController<IxmeRioVideoEditorActivity>
    /**
     * Reads the controller on every use, so it follows an activity that was recreated.
     */
    private val screen get() = controller.get()

    /**
     * Defaults to a 4-second clip and isCreatedShortform = false; ready = false skips the wait for
     * inputs that never load.
     */
    private fun open(clip: File = TestHost.clip(4), data: IxmeRioVideoEditorData = IxmeRioVideoEditorData(isCreatedShortform = false), ready: Boolean = true) {
        host = TestHost.host()
        IxmeRioVideoEditor(host).setData(data).setHandler(object : IxmeRioVideoEditorHandler() {
            override fun onSuccess(videoEditorActivity: ComponentActivity, result: IxmeRioEditorResultData) { this@VideoEditorJobTest.result = result }
            override fun onEvent(context: Context, command: String, payload: Map<String, Any>) { events += command.removePrefix("VIDEO_EDITOR_CLICK_") }
            override fun onError(context: Context, error: IxmeRioCommonError) { errors += error }
            override fun onCancel() { cancels++ }
        }).start(IxmeRioEditorLocalData(Uri.fromFile(clip)))
        started = shadowOf(host).peekNextStartedActivity()
        controller = TestHost.opened(host, IxmeRioVideoEditorActivity::class.java)
        // The editor counts as ready once the player exists, the thumbnail list is filled and
        // buttonTotalCount is above 0.
        if (ready) TestHost.waitUntil { screen.cropVideoView.videoView.player != null && thumbs().isNotEmpty() && screen.buttonTotalCount > 0 }
        idle()
    }

    private fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun thumbs() = (screen.findViewById<RecyclerView>(R.id.videoEditorThumbnailRecyclerView).adapter as IxmeRioTrimThumbnailAdapter).currentList
    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = screen.findViewById<View>(id).performClick().also { idle() }
    /**
     * Looks the id up inside one container, because several panels share ids such as done, seekbar
     * and backButton.
     */
    private fun <T : View> panel(panel: Int, id: Int): T = screen.findViewById<View>(panel).findViewById(id)
    /**
     * Sets the progress from code, as a user drag would, then lets the posted work run.
     */
    private fun slide(panel: Int, progress: Int) { panel<SeekBar>(panel, R.id.seekbar).progress = progress; idle() }
    /**
     * Action codes 0, 2 and 1 are DOWN, MOVE and UP: down at the start, moves at halfway and at
     * the end, then up at the end, with 50 ms of idle after each.
     */
    private fun drag(v: View, x0: Float, y0: Float, x1: Float, y1: Float) = listOf(0 to 0f, 2 to .5f, 2 to 1f, 1 to 1f).forEach { (a, f) ->
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0)); idle(50) }
    private val state get() = screen.viewModel.state.value
    /**
     * The Robolectric shadow of the view's player, which exposes the volume it was given.
     */
    private val player get() = shadowOf(screen.cropVideoView.videoView.player)

    /**
     * Returns the non-blank lines: "width,height" first, then the duration in seconds.
     */
    private fun probe(file: File): List<String> = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
        "stream=width,height:format=duration", "-of", "csv=p=0", file.path).start().inputStream.bufferedReader().readLines().filter { it.isNotBlank() }

    @Test
    fun opensWithTheClipsDurationAndLongerClipsScroll() {
        // With a 3000 ms maximum, a 5-second clip opens with the range 0..3000 and the label 3s.
        open(TestHost.clip(5), IxmeRioVideoEditorData(maxVideoDuration = 3000))
        assertEquals(0L to 3000L, screen.leftProgress to screen.rightProgress)
        assertEquals("3s", text(R.id.videoEditorCutSecondText))
        // The thumbnail count scales with clip length over maximum length: with thumbnailItemCount
        // 10, rint(5/3 × 10) = 17.
        assertEquals(Math.rint(5.0 / 3 * screen.thumbnailItemCount).toInt(), thumbs().size)
        assertTrue(thumbs().all { it.bitmap?.width == 320 })
        assertTrue(screen.cropVideoView.videoView.player!!.duration in 4900..5100)
        // Scrolling the strip moves the window forward but keeps its 3000 ms length.
        screen.findViewById<RecyclerView>(R.id.videoEditorThumbnailRecyclerView).scrollBy(100, 0); idle()
        assertTrue(screen.leftProgress > 0)
        assertEquals(3000L, screen.rightProgress - screen.leftProgress)
    }

    @Test
    fun trimThumbsChangeTheRange() {
        open()
        assertEquals(0L to screen.cropVideoView.videoView.player!!.duration.toLong(), screen.leftProgress to screen.rightProgress)
        val bar = screen.rangeSeekBar!!
        // Trim padding plus half a thumb width is how far the right thumb's center sits from the
        // bar's right edge.
        val inset = screen.resources.getDimension(R.dimen.ixmerio_video_edit_trim_padding) + screen.resources.getDimension(R.dimen.ixmerio_video_edit_trim_thumb_width) / 2
        // Dragging the right thumb to the middle of a 4-second clip leaves about 2000 ms, shown as
        // 2s.
        drag(bar, bar.width - inset, bar.height / 2f, bar.width / 2f, bar.height / 2f)
        assertEquals(0L, screen.leftProgress)
        assertTrue(screen.rightProgress in 1500..2500)
        assertEquals("2s", text(R.id.videoEditorCutSecondText))
    }

    @Test
    fun volumePanelSetsThePlayerAndBackRestores() {
        open()
        click(R.id.muteButton)
        assertEquals(IxmeRioVideoEditorState.VOLUME, state)
        // Progress 40 of 100 gives a player volume of 0.4 and marks the volume button selected.
        slide(R.id.videoEditorVolumeContainer, 40)
        assertEquals(0.4f, player.leftVolume, 0.001f)
        assertTrue(screen.volumeButton.isSelected)
        // Back from the panel restores volume 1, clears the selection and returns to TRIM.
        panel<View>(R.id.videoEditorVolumeToolbar, R.id.backButton).performClick(); idle()
        assertEquals(1f, player.leftVolume, 0.001f)
        assertFalse(screen.volumeButton.isSelected)
        assertEquals(IxmeRioVideoEditorState.TRIM, state)
    }

    @Test
    fun speedPanelFollowsTheRateAndTellsTheLimits() {
        // Rate = 0.5 + progress × 0.015, and the range is 0..3000 because of the 3000 ms maximum.
        open(data = IxmeRioVideoEditorData(maxVideoDuration = 3000, minVideoDuration = 2000))
        click(R.id.playbackRateButton)
        val done = panel<View>(R.id.videoEditorPlaybackContainer, R.id.done)
        // Progress 100 gives rate 2.0: 3000 / 2 = 1500 ms, below the 2000 ms minimum, so done is
        // disabled and the label rounds to 2s.
        slide(R.id.videoEditorPlaybackContainer, 100)
        assertEquals(2f, screen.currentPlaybackRate)
        assertEquals("2s", text(R.id.videoEditorCutSecondText))
        assertFalse(done.isEnabled)
        assertEquals("Videos must be at least 2 seconds long.", ShadowToast.getTextOfLatestToast())
        // Progress 0 gives rate 0.5: 3000 / 0.5 = 6000 ms, over the 3000 ms maximum.
        slide(R.id.videoEditorPlaybackContainer, 0)
        assertFalse(done.isEnabled)
        assertEquals("Videos can be up to 3 seconds long.", ShadowToast.getTextOfLatestToast())
        // Progress 40 gives rate 1.1: 3000 / 1.1 ≈ 2727 ms, inside the limits, shown as 3s.
        slide(R.id.videoEditorPlaybackContainer, 40)
        assertTrue(done.isEnabled)
        assertEquals("3s", text(R.id.videoEditorCutSecondText))
        // 1.01 shows as 1.0, so the button stays unselected and opens the panel again; back
        // puts the slider where it was.
        slide(R.id.videoEditorPlaybackContainer, 34)
        done.performClick(); idle()
        click(R.id.playbackRateButton)
        slide(R.id.videoEditorPlaybackContainer, 60)
        panel<View>(R.id.videoEditorPlaybackToolbar, R.id.backButton).performClick(); idle()
        // Back from the reopened panel puts the slider back at 34, and the rate stays at 0.5 + 34
        // × 0.015 = 1.01.
        assertEquals(34 to 0.5f + 34 * 0.015f, panel<SeekBar>(R.id.videoEditorPlaybackContainer, R.id.seekbar).progress to screen.currentPlaybackRate)
    }

    @Test
    fun playingKeepsOneProgressPollerAndAReusedEditorOpensTheNewClip() {
        open()
        // Counts the active child jobs in the activity's lifecycleScope.
        val jobs = { screen.lifecycleScope.coroutineContext[Job]!!.children.count { it.isActive } }
        screen.videoPlay(); idle()
        val playing = jobs()
        // Calling videoPlay again while already playing adds no further jobs.
        repeat(3) { screen.videoPlay(); idle() }
        assertEquals(playing, jobs())
        // A new intent carrying a 2-second clip must reload the editor with that clip.
        val next = IxmeRioVideoEditorActivity.intent(host, IxmeRioEditorLocalData(Uri.fromFile(TestHost.clip(2))))
        // Robolectric recreates an activity with its controller's intent; the device, with the one the activity set.
        ReflectionHelpers.setField(controller, "intent", next)
        controller.newIntent(next)
        TestHost.waitUntil { (screen.cropVideoView.videoView.player?.duration ?: 0) in 1900..2100 && screen.buttonTotalCount > 0 }
        // After the reload the right end of the range equals the new clip's duration.
        assertEquals(screen.cropVideoView.videoView.player!!.duration.toLong(), screen.rightProgress)
    }

    @Test
    fun cropWindowIsTheCropArea() {
        open()
        click(R.id.cropButton)
        assertEquals(IxmeRioVideoEditorState.CROP, state)
        val crop = screen.cropVideoView.findViewById<View>(R.id.cropView)
        assertEquals(View.VISIBLE, crop.visibility)
        // The crop area starts as the full 320x240 frame.
        assertEquals(320 to 240, screen.cropVideoView.cropArea.let { it.width to it.height })
        val y = (IxmeRioEdge.TOP.coordinate + IxmeRioEdge.BOTTOM.coordinate) / 2
        // Dragging the left edge to the middle moves left to about 160, while the right edge and
        // the height stay as they were.
        drag(crop, IxmeRioEdge.LEFT.coordinate, y, (IxmeRioEdge.LEFT.coordinate + IxmeRioEdge.RIGHT.coordinate) / 2, y)
        val area = screen.cropVideoView.cropArea
        assertTrue(area.left in 150..170 && area.left + area.width in 315..320 && area.height == 240)
        // Done returns to TRIM and marks the crop button selected.
        panel<View>(R.id.videoEditorCropContainer, R.id.done).performClick(); idle()
        assertEquals(IxmeRioVideoEditorState.TRIM, state)
        assertTrue(screen.cropButton.isSelected)
    }

    @Test
    fun filterPanelListsTheServiceFiltersAndSetsThePlayer() {
        open()
        click(R.id.filterButton)
        assertEquals(IxmeRioVideoEditorState.FILTER, state)
        val list = panel<RecyclerView>(R.id.videoEditorFilterContainer, R.id.recyclerView)
        val items = (0 until list.adapter!!.itemCount).map { (list.adapter as androidx.recyclerview.widget.ListAdapter<*, *>).currentList[it] as IxmeRioFilterData }
        // The first item, with an empty title, is the no-filter entry, followed by the three
        // filters from the service.
        assertEquals(listOf("", "bright", "clear", "warm"), items.map { it.title })
        assertTrue(items.all { it.bitmap.width == 320 && it.bitmap.height == 240 })
        // Choosing item 1 at progress 40 hands its command and 0.4 to the player view.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick(); idle()
        slide(R.id.videoEditorFilterContainer, 40)
        assertEquals(items[1].command to 0.4f, screen.cropVideoView.videoView.let { it.filterConfig to it.filterIntensity })
        assertTrue(screen.filterButton.isSelected)
        val command = screen.viewModel.getCommand(screen, 0, 0, 320, 240, false, 0, 1000, 1.0, 1.0, "320:240", File("out.mp4"))
        // The same choice shapes the encode: the blend weights are 1 − 0.4 = 0.6 for the original
        // and 0.4 for the filtered copy.
        assertTrue(command, command.contains("[copy]${CGEconfigParser.parseCommands(items[1].command)}[fg]") && command.contains("A*0.6+B*0.4"))
        // Tapping the chosen item again clears the player's filter.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick(); idle()
        assertEquals("", screen.cropVideoView.videoView.filterConfig)
        // Item 3 followed by done keeps it as the view model's selectedFilter and returns to TRIM.
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick(); idle()
        panel<View>(R.id.videoEditorFilterContainer, R.id.done).performClick(); idle()
        assertEquals(IxmeRioVideoEditorState.TRIM to items[3].command, state to screen.viewModel.selectedFilter)
    }

    @Test
    fun confirmChecksTheLengthThenEncodesUploadsAndReturnsTheResult() {
        // A 5000 ms minimum on a 4-second clip makes confirm show a toast and start no encode.
        open(TestHost.clip(4), IxmeRioVideoEditorData(minVideoDuration = 5000))
        click(R.id.nextButton)
        assertEquals("Videos must be at least 5 seconds long.", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.viewModel.isEncodingNow())
        // The test changes IxmeRioVideoEditor.data in place and expects the open editor to use the
        // new values on the next confirm.
        IxmeRioVideoEditor.data.minVideoDuration = 1000
        IxmeRioVideoEditor.data.isCreatedShortform = true
        // Speed 2.0, volume 0.5, crop to the right half and filter 1 are all applied before
        // confirming.
        click(R.id.playbackRateButton); slide(R.id.videoEditorPlaybackContainer, 100)
        click(R.id.muteButton); slide(R.id.videoEditorVolumeContainer, 50)
        click(R.id.cropButton)
        val crop = screen.cropVideoView.findViewById<View>(R.id.cropView)
        val y = (IxmeRioEdge.TOP.coordinate + IxmeRioEdge.BOTTOM.coordinate) / 2
        drag(crop, IxmeRioEdge.LEFT.coordinate, y, (IxmeRioEdge.LEFT.coordinate + IxmeRioEdge.RIGHT.coordinate) / 2, y)
        val area = screen.cropVideoView.cropArea
        click(R.id.filterButton)
        panel<RecyclerView>(R.id.videoEditorFilterContainer, R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        click(R.id.nextButton)
        assertTrue(screen.viewModel.isEncodingNow())
        assertEquals(View.VISIBLE, screen.encodingProgressView.visibility)
        // Waits up to 90 s for either outcome, so an error ends the wait early.
        TestHost.waitUntil(90_000) { result != null || errors.isNotEmpty() }
        val r = result!!
        val (size, duration) = probe(File(r.localVideoUri.path!!))
        val (w, h) = size.split(",").map { it.toInt() }
        // The output has a shorter side of 720 and the crop's aspect ratio, and it lasts 2.0 s,
        // the 4-second clip at twice the speed.
        assertEquals(720, minOf(w, h))
        assertEquals(area.width.toFloat() / area.height, w.toFloat() / h, 0.02f)
        assertEquals(2.0, duration.toDouble(), 0.15)
        assertEquals(w to h, r.width to r.height)
        assertEquals(duration.toDouble(), r.duration / 1000.0, 0.15)
        // The cover image has the same width and height as the video.
        assertEquals(listOf("$w,$h"), probe(File(r.localCoverImageUri.path!!)).take(1))
        assertTrue(r.shortsId != null)
        // The service serves exactly the local video and cover bytes at the result URLs.
        assertArrayEquals(File(r.localVideoUri.path!!).readBytes(), URL(r.remoteOriginVideoUrl).readBytes())
        assertArrayEquals(File(r.localCoverImageUri.path!!).readBytes(), URL(r.remoteCoverImageUrl).readBytes())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(r, shadowOf(screen).resultIntent.getParcelableExtra(IxmeRioVideoEditor.CONST_EDIT_RESULT, IxmeRioEditorResultData::class.java))
    }

    @Test
    fun backCancelsTheEncodeRestoresAPanelAndClosesWithCancel() {
        // The encode of this 8-second 1280x720 clip is expected to still be running when back is
        // pressed.
        open(TestHost.clip(8, "1280x720"))
        click(R.id.nextButton)
        assertTrue(screen.viewModel.isEncodingNow())
        // Back during the encode opens a confirm dialog, and confirming stops the encode with no
        // result, no error and the editor still open.
        screen.onBackPressed(); idle()
        (ShadowDialog.getLatestDialog() as IxmeRioCommonDialog).confirmButton.performClick()
        TestHost.waitUntil { !screen.viewModel.isEncodingNow() }
        idle(2000)
        assertNull(result)
        assertTrue(errors.isEmpty())
        assertFalse(screen.isFinishing)
        // Back from the volume panel restores volume 1 and returns to TRIM.
        click(R.id.muteButton); slide(R.id.videoEditorVolumeContainer, 30)
        screen.onBackPressed(); idle()
        assertEquals(IxmeRioVideoEditorState.TRIM, state)
        assertEquals(1f, screen.volumeRate)
        click(R.id.videoEditorBackButton)
        // Only the confirm, volume and close buttons sent events, and the back presses sent none.
        assertEquals(listOf("CONFIRM", "VOLUME", "CLOSE"), events)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        // onCancel runs only once the host receives the canceled result.
        shadowOf(host).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent); idle()
        assertEquals(1, cancels)
    }

    @Test
    fun missingFileReportsRemovedVideoAndCloses() {
        // A missing file never loads, so ready is false, and the editor reports REMOVED_VIDEO and
        // finishes.
        open(File("/nonexistent/clip.mp4"), ready = false)
        TestHost.waitUntil { screen.isFinishing }
        assertEquals(listOf(IxmeRioCommonErrorData.REMOVED_VIDEO.code), errors.map { it.code })
    }

    @Test
    fun eachButtonSendsItsEventAndCloseClosesTheEditor() {
        open()
        // Opening each panel and pressing done sends its name followed by its _CONFIRM event.
        listOf(R.id.muteButton to R.id.videoEditorVolumeContainer, R.id.playbackRateButton to R.id.videoEditorPlaybackContainer,
            R.id.cropButton to R.id.videoEditorCropContainer, R.id.filterButton to R.id.videoEditorFilterContainer).forEach { (button, panel) ->
            click(button); panel<View>(panel, R.id.done).performClick(); idle()
        }
        click(R.id.muteButton); panel<View>(R.id.videoEditorVolumeToolbar, R.id.backButton).performClick()
        click(R.id.playbackRateButton); panel<View>(R.id.videoEditorPlaybackToolbar, R.id.backButton).performClick()
        click(R.id.filterButton); panel<View>(R.id.videoEditorFilterToolbar, R.id.backButton).performClick()
        // The crop button sends CROP on each of its two clicks before back sends CROP_CANCEL.
        click(R.id.cropButton); click(R.id.cropButton); panel<View>(R.id.videoEditorCropToolbar, R.id.backButton).performClick()
        assertEquals(listOf("VOLUME", "VOLUME_CONFIRM", "PLAYBACK_SPEED", "PLAYBACK_SPEED_CONFIRM", "CROP", "CROP_CONFIRM", "FILTER", "FILTER_CONFIRM",
            "VOLUME", "VOLUME_CANCEL", "PLAYBACK_SPEED", "PLAYBACK_SPEED_CANCEL", "FILTER", "FILTER_CANCEL", "CROP", "CROP", "CROP_CANCEL"), events)
        assertFalse(screen.isFinishing)
        // IxmeRioVideoEditor.close() finishes the open editor from outside.
        IxmeRioVideoEditor.close(); idle()
        assertTrue(screen.isFinishing)
    }
}
