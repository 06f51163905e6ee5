/*
 * Drives the cover picker through IxmeRioCoverPicker.start. Each start makes a new host, opens
 * IxmeRioCoverPickerActivity through TestHost.opened and points host and picker at them. The
 * handler records success, events, error codes and cancels in fields the tests assert. Input is a
 * local Uri or a URL. served() first uploads the shared clip through IxmeRioUploaderServiceImpl
 * and creates a shortform, so that URL tests have something to download. loaded waits for a usable
 * screen, slide drags the seek bar and deliver passes a finished picker's result to the host.
 * Saved covers are checked with ffprobe and by comparing bitmaps.
 */
package cloud.ixmerio.sdk.editor.cover

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.view.isVisible
import androidx.exifinterface.media.ExifInterface
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.extension.getFrame
import cloud.ixmerio.sdk.editor.*
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioEdge
import cloud.ixmerio.sdk.network.IxmeRioUploaderServiceImpl
import cloud.ixmerio.sdk.network.request.*
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.testing.TestHost
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The cover picker job, started through IxmeRioCoverPicker.start. */
@RunWith(RobolectricTestRunner::class)
class CoverPickerTest {
    /**
     * The assertions below expect this clip to be 320x240 and about 3000 ms long.
     */
    private val clip = TestHost.clip()
    private val local = Uri.fromFile(clip)
    /**
     * Each entry pairs an event command with its payload, in the order received, across every
     * start in a test.
     */
    private val events = mutableListOf<Pair<String, Map<String, Any>>>()
    private val errors = mutableListOf<Int>()
    private var success: IxmeRioEditorResultData? = null
    private var cancels = 0
    /**
     * Reassigned by every start, so both always refer to the latest host and picker.
     */
    private lateinit var host: ComponentActivity
    private lateinit var picker: ActivityController<IxmeRioCoverPickerActivity>

    private fun start(input: IxmeRioCoverPickerBaseData, data: IxmeRioCoverPickerData = IxmeRioCoverPickerData()): IxmeRioCoverPickerActivity {
        host = TestHost.host()
        // Square corners, so that shown frames compare pixel for pixel.
        IxmeRioCoverPicker(host).setData(data).setCustomize(IxmeRioCoverPickerCustomizeData(videoPlayerRadius = 0f)).setHandler(object : IxmeRioCoverPickerHandler() {
            override fun onSuccess(coverPickerActivity: ComponentActivity, result: IxmeRioEditorResultData) { success = result }
            override fun onEvent(context: Context, command: String, payload: Map<String, Any>) { events += command to payload }
            override fun onError(context: Context, error: IxmeRioCommonError) { errors += error.code }
            override fun onCancel() { cancels++ }
        }).start(input)
        picker = TestHost.opened(host, IxmeRioCoverPickerActivity::class.java)
        return picker.get()
    }

    /**
     * Polls until the seek bar is enabled and the cover shows a bitmap, and returns the activity
     * so calls can be chained.
     */
    private fun IxmeRioCoverPickerActivity.loaded() = apply { TestHost.waitUntil { seekBar.isEnabled && shown(this) != null } }
    /**
     * Null whenever the cover's drawable is not a BitmapDrawable, for example before any frame is
     * set.
     */
    private fun shown(a: IxmeRioCoverPickerActivity): Bitmap? = (a.cover.drawable as? BitmapDrawable)?.bitmap
    private fun IxmeRioCoverPickerActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Sends DOWN and then UP at x = measured width × fraction, y = 10; on a 1000 px bar,
     * slide(0.5f) touches x = 500.
     */
    private fun IxmeRioCoverPickerActivity.slide(fraction: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, seekBar.measuredWidth * fraction, 10f, 0))
    }
    /** The picker's result handed back to the host, as the system does when it closes. */
    private fun deliver(a: Activity) = shadowOf(host).receiveResult(a.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
    /**
     * Returns "codec,width,height" for the file's streams, for example "mjpeg,320,240" for a saved
     * cover.
     */
    private fun probe(file: File) = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height",
        "-of", "csv=p=0", file.path).start().inputStream.bufferedReader().readText().trim()

    /** The clip uploaded to the service stand-in through the network client, as a shortform. */
    private fun served(): IxmeRioShortformData = runBlocking {
        TestHost.host()
        val uploader = IxmeRioUploaderServiceImpl {}
        // The availability check supplies the upload endpoint and session secret that upload
        // needs.
        val slot = uploader.checkForUploadAvailability()
        val video = uploader.upload(slot.uploadApiEndpoint!!, slot.sessionSecret!!, clip.path, TestHost.image().path, 320, 240, 3000)
        // Wraps the uploaded video id in a single VIDEO card with one clip spanning 0 to 3000 ms.
        uploader.createShortForm(IxmeRioShortformUploadRequest(IxmeRioShortFormData("NORMAL", IxmeRioShortformDetail(),
            listOf(IxmeRioShortformCard("VIDEO", "BOTTOM", video.videoId, null, listOf(IxmeRioClip(0, 3000)))))))
    }

    @Test
    fun urlDownloadedOnceThenReused_localUsedAsIs_nonVideoRefused() {
        // The picker receives the served video's originVideoUrl, not the local file.
        val url = served().cards!!.first().originVideoUrl!!
        // A URL input is downloaded into the cache directory under the URL's last path segment,
        // byte for byte equal to the clip.
        val cached = File(start(IxmeRioCoverPickerUrlData(url)).loaded().viewModel.fileLiveData.value!!.path!!)
        assertEquals(File(IxmeRioCommon.getCacheDirectory(host), Uri.parse(url).lastPathSegment!!), cached)
        assertArrayEquals(clip.readBytes(), cached.readBytes())
        // The marked modification time survives a second start, which shows that the cached file
        // was reused and not downloaded again.
        cached.setLastModified(1_000_000L)
        assertEquals(Uri.fromFile(cached), start(IxmeRioCoverPickerUrlData(url)).loaded().viewModel.fileLiveData.value)
        assertEquals(1_000_000L, cached.lastModified())
        // A local Uri is handed to the player unchanged, with no copy.
        assertEquals(local, start(IxmeRioCoverPickerLocalData(local)).loaded().viewModel.fileLiveData.value)
        // A still image given as video input makes the picker finish itself and report
        // UNSUPPORTED_MEDIA, the only error in this test.
        val image = start(IxmeRioCoverPickerLocalData(Uri.fromFile(TestHost.image())))
        TestHost.waitUntil { image.isFinishing }
        assertEquals(listOf(IxmeRioCommonErrorData.UNSUPPORTED_MEDIA.code), errors)
    }

    @Test
    fun stripShowsFrames_dragShowsFrameAtFractionAfterDebounce() {
        val a = start(IxmeRioCoverPickerLocalData(local)).loaded()
        // The strip holds thumbnailItemCount frames of 320x240, and its first and middle frames
        // differ, so the frames come from different times.
        val strip = a.thumbnailAdapter.currentList.map { it.bitmap!! }
        assertEquals(a.thumbnailItemCount, strip.size)
        assertTrue(strip.all { it.width == 320 && it.height == 240 } && !strip[0].sameAs(strip[strip.size / 2]))
        assertTrue(shown(a)!!.sameAs(strip[0]))
        // The frame at half the clip's duration, read directly, is what the cover should finally
        // show.
        val expected = local.getFrame(a, (a.duration * 0.5f).toLong())!!
        // Two slides less than 100 ms apart; the test expects the cover to settle on the frame at
        // 0.5.
        a.slide(0.2f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        a.slide(0.5f)
        TestHost.waitUntil { shown(a)?.sameAs(expected) == true }
        // resultBitmap holds the shown frame, and it differs from the first frame, so the slide
        // really moved the cover.
        assertTrue(a.resultBitmap!!.sameAs(expected) && !expected.sameAs(strip[0]))
    }

    @Test
    fun cropWindowWithFixedRatio_confirmedCoverIsCroppedToIt() {
        // A fixed 9:16 ratio for the crop window.
        val data = IxmeRioCoverPickerData(null, IxmeRioShortformEditorAspectRatio(9, 16, true), IxmeRioCoverPickerVisibleActionButton(true))
        val a = start(IxmeRioCoverPickerLocalData(local), data).loaded()
        TestHost.waitUntil { a.cropView.bitmapRect != null }
        // The crop window's size comes from the shared IxmeRioEdge coordinates.
        val w = IxmeRioEdge.RIGHT.coordinate - IxmeRioEdge.LEFT.coordinate
        val h = IxmeRioEdge.BOTTOM.coordinate - IxmeRioEdge.TOP.coordinate
        assertTrue(a.cropView.isVisible && a.cropView.isEnabledCrop)
        // Width over height is about 9/16 = 0.5625.
        assertEquals(9 / 16f, w / h, 0.01f)
        a.click(R.id.nextButton)
        TestHost.waitUntil { success != null }
        // The saved cover is JPEG, which ffprobe reports as mjpeg, and keeps the full 240 px
        // height at 9:16, so 240 × 9 / 16 = 135 px wide, within 2 px.
        val (codec, cw, ch) = probe(File(success!!.localCoverImageUri.path!!)).split(",")
        assertEquals("mjpeg", codec)
        assertEquals(240, ch.toInt())
        assertEquals(135.0, cw.toDouble(), 2.0)
    }

    @Test
    fun cameraRollImageTurnedByExif_nextSlideReturnsToVideo() {
        val a = start(IxmeRioCoverPickerLocalData(local)).loaded()
        // A 300x200 image tagged with a 90° EXIF rotation must show as 200 wide and 300 high.
        val image = TestHost.image(size = "300x200")
        ExifInterface(image.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }
        a.click(R.id.galleryView)
        // The gallery button asks the system photo picker for images only.
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_PICK_IMAGES to "image/*", pick.action to pick.type)
        // The picked image is handed back as the system would after the user chose it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        TestHost.waitUntil { shown(a)?.width == 200 }
        assertEquals(300, shown(a)!!.height)
        assertEquals(IxmeRioCoverPickerStateEvent.CAMERA_ROLL, a.state)
        a.click(R.id.nextButton)
        // The gallery click and the confirm each send an event, and confirm carries the current
        // state, CAMERA_ROLL, in its payload.
        assertEquals(listOf("COVER_PICKER_CLICK_CAMERA_ROLL", "COVER_PICKER_CLICK_CONFIRM"), events.map { it.first })
        assertEquals("CAMERA_ROLL", events.last().second["state"])
        // Sliding the seek bar brings back a 320 px video frame and the VIDEO state.
        a.slide(0.5f)
        TestHost.waitUntil { shown(a)?.width == 320 }
        assertEquals(IxmeRioCoverPickerStateEvent.VIDEO, a.state)
    }

    @Test
    fun confirmWithoutShortsId_savesJpegAndReturnsResult() {
        val a = start(IxmeRioCoverPickerLocalData(local)).loaded()
        a.click(R.id.nextButton)
        TestHost.waitUntil { success != null }
        val r = success!!
        // The cover Uri is also put into the activity's result intent under
        // CONST_COVER_PICKER_RESULT.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(r.localCoverImageUri, shadowOf(a).resultIntent.getParcelableExtra(IxmeRioCoverPicker.CONST_COVER_PICKER_RESULT, Uri::class.java))
        assertEquals("mjpeg,320,240", probe(File(r.localCoverImageUri.path!!)))
        // Without a shortsId nothing is uploaded: the result has no shortsId and gives back the
        // input Uri with the clip's 320x240 size.
        assertEquals(listOf(null, local, 320, 240), listOf(r.shortsId, r.localVideoUri, r.width, r.height))
        assertEquals(3000.0, r.duration.toDouble(), 100.0)
    }

    @Test
    fun confirmWithShortsId_uploadsCoverWithProgress() {
        // A URL input together with the served shortsId makes confirm upload the cover to that
        // shortform.
        val shortform = served()
        val card = shortform.cards!!.first()
        val a = start(IxmeRioCoverPickerUrlData(card.originVideoUrl), IxmeRioCoverPickerData(shortform.shortsId)).loaded()
        a.click(R.id.nextButton)
        TestHost.waitUntil { success != null }
        val r = success!!
        assertEquals(listOf(shortform.shortsId, card.originVideoUrl), listOf(r.shortsId, r.remoteOriginVideoUrl))
        // The new remote cover replaces the poster set at creation and serves the same bytes as
        // the local JPEG.
        assertNotEquals(card.poster, r.remoteCoverImageUrl)
        assertArrayEquals(File(r.localCoverImageUri.path!!).readBytes(), URL(r.remoteCoverImageUrl).readBytes())
        // Upload progress reached 100% and the progress view was hidden afterwards.
        assertEquals("100%", a.progressBar.findViewById<TextView>(R.id.tvProgress).text.toString())
        assertFalse(a.progressBar.isVisible)
    }

    @Test
    fun backAndCloseCancel_closeFinishesAnOpenPicker() {
        val back = start(IxmeRioCoverPickerLocalData(local)).loaded()
        // A back press finishes the picker, and deliver makes the host receive its canceled
        // result.
        @Suppress("DEPRECATION") back.onBackPressed()
        assertTrue(back.isFinishing)
        deliver(back)
        val close = start(IxmeRioCoverPickerLocalData(local)).loaded()
        close.click(R.id.backButton)
        assertTrue(close.isFinishing)
        deliver(close)
        // Both the back press and the close button end with RESULT_CANCELED, and each delivered
        // result calls onCancel once, giving 2.
        assertEquals(Activity.RESULT_CANCELED to 2, shadowOf(close).resultCode to cancels)
        val open = start(IxmeRioCoverPickerLocalData(local)).loaded()
        // IxmeRioCoverPicker.close() finishes a picker from outside even after confirm has been
        // clicked.
        open.click(R.id.nextButton)
        IxmeRioCoverPicker.close()
        TestHost.waitUntil { open.isFinishing }
        // Only the close button and confirm sent events: the earlier back press sent none, and
        // confirm here carries the VIDEO state.
        assertEquals(listOf("COVER_PICKER_CLICK_CLOSE", "COVER_PICKER_CLICK_CONFIRM"), events.map { it.first })
        assertEquals("VIDEO", events.last().second["state"])
        // Destroying the picker shuts down the executor behind its thumbnail dispatcher.
        picker.pause().stop().destroy()
        assertTrue((open.thumbnailDispatcher.executor as ExecutorService).isShutdown)
    }
}
