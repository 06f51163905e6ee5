/*
 * Checks four shared helpers under Robolectric: the debounce wrapper, observeForStatic on
 * IxmeRioStaticLiveData, the ffmpeg time formatter and the isVideoFile check on Uris. The timing
 * tests move the paused main looper forward with idle, so debounce and observer delays run only
 * when the test advances the clock. The video check runs with the FfmpegMediaMetadataRetriever
 * shadow. Its positive case needs an executable ffmpeg at /usr/bin/ffmpeg and is skipped without
 * one.
 */
package cloud.ixmerio.sdk.common

import android.net.Uri
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import cloud.ixmerio.sdk.common.extension.debounce
import cloud.ixmerio.sdk.common.extension.isVideoFile
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import cloud.ixmerio.sdk.common.utils.IxmeRioTimeUtil
import cloud.ixmerio.stub.media.FfmpegMediaMetadataRetriever
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FfmpegMediaMetadataRetriever::class])
class CommonRulesTest {
    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that window;
     * coroutines on Dispatchers.Main run on that looper, so their delays pass only through this
     * call.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun debounceRunsOnlyTheLastValueOfABurst() {
        val got = mutableListOf<Int>()
        // Each send restarts the 300 ms wait, and only the value still pending when a wait runs
        // out reaches got.
        val send = debounce<Int>(300L, CoroutineScope(Dispatchers.Main)) { got += it }
        // Value 3 is sent at t=200, which replaces 1 and 2 before their waits end.
        send(1); idle(100); send(2); idle(100); send(3)
        // At t=499 the 300 ms wait that began at t=200 has not run out, so nothing has been
        // delivered yet.
        idle(299)
        assertEquals(emptyList<Int>(), got)
        // At t=501 the wait has passed t=500, so 3 alone is delivered.
        idle(2)
        assertEquals(listOf(3), got)
        // A single later value still goes through once its own full delay has passed.
        send(4); idle(400)
        assertEquals(listOf(3, 4), got)
    }

    @Test
    fun observeForStaticIgnoresAStaleValueAndActsOnANewOneAfterTheDelay() {
        val close = IxmeRioStaticLiveData<Boolean>()
        close.value = true // sent while no screen observed
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override val lifecycle: Lifecycle get() = registry
        }
        owner.registry.currentState = Lifecycle.State.RESUMED
        var closed = 0
        // The 50L is the delay between a new value and the action.
        close.observeForStatic(owner, 50L) { closed++ }
        // Even 200 ms later, the value set before observing does not trigger the action.
        idle(200)
        assertEquals(0, closed)
        // A value set while observed runs the action once the 50 ms delay has passed.
        close.value = true
        idle(40)
        assertEquals(0, closed)
        // At 60 ms in total the 50 ms delay has passed, so the action has run exactly once.
        idle(20)
        assertEquals(1, closed)
    }

    @Test
    fun encodeConvertTimeGivesFfmpegTime() {
        // The input is milliseconds and the output is HH:MM:SS.mmm: 3_723_045 = 3_600_000 (1 h) +
        // 120_000 (2 min) + 3_000 (3 s) + 45 ms.
        assertEquals("00:00:00.000", IxmeRioTimeUtil.encodeConvertTime(0))
        assertEquals("00:00:59.999", IxmeRioTimeUtil.encodeConvertTime(59_999))
        assertEquals("01:02:03.045", IxmeRioTimeUtil.encodeConvertTime(3_723_045))
    }

    @Test
    fun isVideoFileTellsRealClipsFromMissingAndOtherFiles() {
        val context = RuntimeEnvironment.getApplication()
        val dir = IxmeRioCommon.getCacheDirectory(context)
        // A missing file and a null Uri both give false rather than an exception.
        assertFalse(Uri.fromFile(File(dir, "missing.mp4")).isVideoFile(context))
        assertFalse((null as Uri?).isVideoFile(context))
        // The name ends in .mp4 but the content is text, so the extension alone does not make the
        // result true.
        val text = File(dir, "notes.mp4").apply { writeText("not a video") }
        assertFalse(Uri.fromFile(text).isVideoFile(context))
        // assumeTrue skips the rest of the test, rather than failing it, when ffmpeg cannot run.
        assumeTrue(File("/usr/bin/ffmpeg").canExecute())
        val clip = File(dir, "clip.mp4")
        // Makes a 1-second 64x64 test pattern at 10 fps from the lavfi source, and -y overwrites
        // any clip.mp4 left from an earlier run.
        val rc = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=10",
            "-pix_fmt", "yuv420p", clip.path).inheritIO().start().waitFor()
        assertEquals(0, rc)
        assertTrue(Uri.fromFile(clip).isVideoFile(context))
    }
}
