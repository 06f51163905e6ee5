/*
 * Runs FFmpegKit encodes in the background and checks what their callbacks deliver. The first test
 * makes a 2 s clip with picture and sound, then encodes it at half volume and twice the speed
 * while scaling to width 80. It collects the statistics times and the finished session from the
 * callback threads, then probes the codec and width and decodes the whole output. The second test
 * starts a long encode, cancels it once statistics show it running, and expects a CANCEL return
 * code.
 */
package cloud.ixmerio.sdk.filter

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Encodes through the FFmpegKit stand-in, with paths and filter graphs quoted as the editors quote them. */
class EncodeTest {
    private val dir = Files.createTempDirectory("encode test").toFile()

    @Test
    fun executeAsyncEncodesWithStatisticsAndAPlayableOutput() {
        // The space in the name only works because every command wraps this path in single quotes.
        val clip = File(dir, "clip in.mp4")
        FFmpegKit.execute("-f lavfi -i testsrc=duration=2:size=160x120:rate=25 -f lavfi -i sine=duration=2 -shortest -y '$clip'")
        val out = File(dir, "out.mp4")
        // The statistics callback adds from another thread while the test thread reads, so the
        // list must be thread-safe.
        val times = CopyOnWriteArrayList<Double>()
        val done = LinkedBlockingQueue<FFmpegSession>()
        FFmpegKit.executeAsync(
            "-i '$clip' -c:v mpeg4 -q:v 5 -af \"volume=0.5,atempo=2.0\" -filter_complex \"scale=80:-2,setpts=0.5*PTS\" -y '$out'",
            { done.put(it) }, { }, { times.add(it.time) }
        )
        // poll gives null after 60 s without a completion callback, and !! then fails the test.
        assertTrue(ReturnCode.isSuccess(done.poll(60, SECONDS)!!.returnCode))
        // Milliseconds of output written: the 2 s clip at twice the speed ends near 1000.
        assertTrue(times.isNotEmpty() && times.last() in 800.0..1200.0)
        val probe = LinkedBlockingQueue<String>()
        FFprobeKit.executeAsync("-v error -select_streams v:0 -show_entries stream=codec_name,width -of csv=p=0 '$out'") {
            probe.put(it.output.trim())
        }
        // scale=80:-2 fixes the width at 80, which the probe reports after the codec name.
        assertEquals("mpeg4,80", probe.poll(30, SECONDS))
        assertEquals(ReturnCode.SUCCESS, FFmpegKit.execute("-v error -i '$out' -f null -").returnCode.value)
    }

    @Test
    fun cancelEndsTheRunningEncodeWithCancel() {
        val started = CountDownLatch(1)
        val done = LinkedBlockingQueue<FFmpegSession>()
        // -re reads the 60 s source at its own rate, so the encode runs long enough to be
        // cancelled.
        FFmpegKit.executeAsync("-re -f lavfi -i testsrc=duration=60 -y '${File(dir, "long.mp4")}'",
            { done.put(it) }, null, { started.countDown() })
        assertTrue(started.await(30, SECONDS))
        FFmpegKit.cancel()
        val session = done.poll(30, SECONDS)!!
        assertEquals(ReturnCode.CANCEL, session.returnCode.value)
        assertTrue(ReturnCode.isCancel(session.returnCode))
    }
}
