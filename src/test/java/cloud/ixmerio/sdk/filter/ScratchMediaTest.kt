package cloud.ixmerio.sdk.filter

import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.filter.view.IxmeRioFilterImageGLSurfaceView
import cloud.ixmerio.sdk.filter.view.IxmeRioFilterVideoPlayerGLSurfaceView
import cloud.ixmerio.stub.media.FfmpegMediaMetadataRetriever
import cloud.ixmerio.stub.media.FfmpegMediaPlayer
import com.arthenica.ffmpegkit.FFmpegKit
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FfmpegMediaMetadataRetriever::class, FfmpegMediaPlayer::class])
class ScratchMediaTest {
    @Test
    fun scratch() {
        val dir = Files.createTempDirectory("m").toFile()
        val clip = File(dir, "c.mp4")
        FFmpegKit.execute("-f lavfi -i testsrc=duration=2:size=320x240:rate=25 -f lavfi -i sine=duration=2 -shortest -y '$clip'")
        val rot = File(dir, "r.mp4")
        FFmpegKit.execute("-i '$clip' -c copy -metadata:s:v:0 rotate=90 -y '$rot'")
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        for (src in listOf(clip, rot)) {
            val r = MediaMetadataRetriever()
            r.setDataSource(ctx, Uri.fromFile(src))
            println("META " + listOf(9, 18, 19, 24, 17, 16, 12).map { r.extractMetadata(it) })
            val f = r.getFrameAtTime(500_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            println("FRAME ${f?.width}x${f?.height} px=${Integer.toHexString(f?.getPixel(10, 10) ?: 0)}")
            val r2 = MediaMetadataRetriever(); r2.setDataSource(src.path); println("PATH " + r2.extractMetadata(9) + " " + r2.getFrameAtTime(0)?.width)
        }
        runCatching { MediaMetadataRetriever().setDataSource(File(dir, "missing.mp4").path) }.also { println("MISSING $it") }
        val v = IxmeRioFilterVideoPlayerGLSurfaceView(ctx)
        v.setPlayerInitializeCallback { println("INIT ${it.videoWidth}x${it.videoHeight} dur=${it.duration}") }
        v.setVideoUri(Uri.fromFile(rot), { println("PREPARED") }, object : IxmeRioFilterVideoPlayerGLSurfaceView.PlayCompletionCallback {
            override fun playComplete(mp: MediaPlayer) { println("COMPLETE") }
            override fun playFailed(mp: MediaPlayer, what: Int, extra: Int): Boolean { println("FAILED $what $extra"); return true }
        })
        println("player before idle ${v.player}")
        shadowOf(Looper.getMainLooper()).idle()
        v.player!!.start()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        println("pos ${v.player?.currentPosition}")
        v.release(); println("after release ${v.player} last=${v.lastPosition}")
        v.onResume(); shadowOf(Looper.getMainLooper()).idle(); println("resumed ${v.player?.currentPosition}")
        v.setVideoUri(Uri.fromFile(File(dir, "missing.mp4")), null, object : IxmeRioFilterVideoPlayerGLSurfaceView.PlayCompletionCallback {
            override fun playComplete(mp: MediaPlayer) {}
            override fun playFailed(mp: MediaPlayer, what: Int, extra: Int): Boolean { println("FAILED $what $extra"); return true }
        })
        val img = IxmeRioFilterImageGLSurfaceView(ctx)
        img.setSurfaceCreatedCallback { println("SURFACE CB") }
        val holder = shadowOf(img).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        Thread.sleep(500)
        println("DONE")
    }
}
