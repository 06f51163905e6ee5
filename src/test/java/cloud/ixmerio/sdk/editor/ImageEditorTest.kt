/*
 * Drives IxmeRioImageEditor.start end to end on image files. A start shows a progress dialog,
 * encodes the image into a video with ffmpeg, uploads it, creates a shortform at the local test
 * service and reports to the handler. One editor per test instance holds the 360 resolution and
 * 3000 ms length that the first test finds in the stored video. Its handler appends each outcome
 * to calls. run waits until the host's lifecycleScope has no child jobs, so calls is complete when
 * the tests read it. probe reads the size and length of a video with ffprobe.
 */
package cloud.ixmerio.sdk.editor

import android.app.Dialog
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.testing.TestHost
import java.io.File
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** IxmeRioImageEditor.start on a real image: encode (ffmpeg), upload and create the shortform at the service stand-in. */
@RunWith(RobolectricTestRunner::class)
class ImageEditorTest {
    // FileProvider keeps each authority's roots in a static cache; Robolectric gives every test a new cache dir.
    init { (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear() }
    /**
     * Every editor in this class starts from this host, and its lifecycleScope holds the encode
     * and upload work that run waits on.
     */
    private val host: ComponentActivity = TestHost.host()
    private val calls = mutableListOf<Any>()
    /**
     * RESOLUTION_360 sets the shorter side of the output and 3000L its length in milliseconds, as
     * the first test checks.
     */
    private val editor = IxmeRioImageEditor(host)
        .setData(IxmeRioImageEditorData(true, IxmeRioVideoEditorResolution.RESOLUTION_360, 3000L))
        .setHandler(object : IxmeRioImageEditorHandler() {
            // Success, error and cancel all append to the same list, so both the order and the
            // count of outcomes across several starts can be asserted.
            override fun onSuccess(result: IxmeRioEditorResultData) { calls += result }
            override fun onError(error: IxmeRioCommonError) { calls += error }
            override fun onCancel() { calls += "cancel" }
        })

    /** Starts on [image], waits until the dialog's work in the host's scope has ended, returns the dialog. */
    private fun run(image: File): Dialog {
        // The dialog must already show its encoding progress right after start, before any work
        // has finished.
        editor.start(IxmeRioEditorLocalData(Uri.fromFile(image)))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && dialog.findViewById<View>(R.id.encodingProgress).isShown)
        // Polls for up to 60 s until the host scope has no child jobs left, meaning encode and
        // upload have ended either way.
        TestHost.waitUntil(60_000) { host.lifecycleScope.coroutineContext[Job]!!.children.none() }
        return dialog
    }

    /**
     * ffprobe prints width,height for the first video stream and then the duration on its own
     * line, so splitting by lines and commas gives [width, height, seconds] in that order.
     */
    private fun probe(source: String): List<Double> = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
        "-show_entries", "stream=width,height:format=duration", "-of", "csv=p=0", source).start()
        .inputStream.bufferedReader().readText().trim().lines().flatMap { it.split(',') }.map { it.toDouble() }

    @Test
    fun imageBecomesShortformVideo() {
        val dialog = run(TestHost.image("300x200"))
        val result = calls.single() as IxmeRioEditorResultData
        // ffmpeg's statistics reached the progress view: a one-frame video reports time ~0, shown as "preparing".
        assertEquals(host.getString(R.string.editor_preparing_ixmerio), dialog.findViewById<TextView>(R.id.tvProgress).text)
        assertFalse(dialog.isShowing)
        assertNotNull(result.shortsId)
        // The video stored at the service: shorter side = resolution, length = videoDuration.
        val (width, height, seconds) = probe(result.remoteOriginVideoUrl!!)
        // The 300x200 image has its shorter side 200 scaled to 360, a factor of 1.8, so the width
        // becomes 300 × 1.8 = 540.
        assertEquals(listOf(540.0, 360.0), listOf(width, height))
        assertEquals(3.0, seconds, 0.1)
        assertEquals("540x360 3000", "${result.width}x${result.height} ${result.duration}")
    }

    @Test
    fun refusalOrFailedEncodeIsReportedAndCloses() {
        // With a different access key the service answers 401, which reaches onError.
        IxmeRioCommon.accessKey = "another-key"
        val refused = run(TestHost.image())
        // The key is restored so that the broken file gets past the service and fails at the
        // encoder with FAILED_ENCODING instead.
        IxmeRioCommon.accessKey = TestHost.ACCESS_KEY
        // The errors appear in calls in start order: 401 first, then the encoding failure.
        val broken = run(File.createTempFile("broken", ".jpg").apply { writeText("not an image") })
        assertFalse(refused.isShowing || broken.isShowing)
        assertEquals(listOf(401, IxmeRioCommonErrorData.FAILED_ENCODING.code), calls.map { (it as IxmeRioCommonError).code })
    }

    @Test
    fun secondStartAndStartWithoutUriOpenNothing() {
        // A new editor given a null Uri opens no dialog at all.
        IxmeRioImageEditor(host).start(IxmeRioEditorLocalData(null))
        assertNull(ShadowDialog.getLatestDialog())
        // A second start on the same editor while the first is still working adds no second
        // dialog.
        editor.start(IxmeRioEditorLocalData(Uri.fromFile(TestHost.image())))
        editor.start(IxmeRioEditorLocalData(Uri.fromFile(TestHost.image())))
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // Waits for the one running job to end so no encode or upload is still running when the
        // test ends.
        TestHost.waitUntil(60_000) { host.lifecycleScope.coroutineContext[Job]!!.children.none() }
    }
}
