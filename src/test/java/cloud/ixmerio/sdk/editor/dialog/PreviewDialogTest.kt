/*
 * Checks IxmeRioShortformPreviewDialog against a clip served over HTTP by IxmeRioServiceStub from
 * a temporary directory. The player must reach ready, the seek bar's max must match the ffprobe
 * duration, and the clip must restart when it ends. Taps toggle play and pause. Close must dismiss
 * the dialog, detach the player and end the polling jobs. The service is stopped in finally, even
 * when an assertion fails.
 */
package cloud.ixmerio.sdk.editor.dialog

import android.view.View
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.testing.TestHost
import cloud.ixmerio.stub.service.IxmeRioServiceStub
import java.nio.file.Files
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreviewDialogTest {
    @Test
    fun servedClipGetsReadyAndDismissReleasesThePlayer() {
        // The service serves dir, so files/clip.mp4 there is reached at /files/clip.mp4.
        val dir = Files.createTempDirectory("preview")
        val clip = TestHost.clip(seconds = 2)
        Files.createDirectories(dir.resolve("files"))
        Files.copy(clip.toPath(), dir.resolve("files/clip.mp4"))
        // The dialog URL is built from the port the service reports, not a fixed one.
        val service = IxmeRioServiceStub.start(0, TestHost.ACCESS_KEY, dir)
        try {
            // ffprobe gives seconds, and ×1000 makes milliseconds, the unit the seek bar's max is
            // compared in.
            val probed = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", clip.path)
                .start().inputStream.bufferedReader().readText().trim().toDouble() * 1000
            val host = TestHost.host()
            val dialog = IxmeRioShortformPreviewDialog(host, host, "http://127.0.0.1:${service.port()}/files/clip.mp4")
            dialog.show()
            val player = dialog.findViewById<IxmeRioExoPlayer>(R.id.player)
            val seekBar = dialog.findViewById<SeekBar>(R.id.seekbar)
            val states = mutableListOf<IxmeRioExoPlayer.State>()
            // Records every playback state in order, so both reaching a state and the latest state
            // can be checked.
            player.addListener(object : IxmeRioExoPlayer.Listener {
                override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) { states += state }
                override fun onIsPlayingChanged(isPlaying: Boolean) {}
            })
            TestHost.waitUntil { IxmeRioExoPlayer.State.STATE_READY in states }
            // The seek bar's max is the clip length in milliseconds, within 100 ms.
            assertEquals(probed, seekBar.max.toDouble(), 100.0)
            // Here no track is decoded (Robolectric lists no codecs) but the clock plays on: the
            // clip ends, and the dialog rewinds and plays it again.
            TestHost.waitUntil(8_000) { IxmeRioExoPlayer.State.STATE_ENDED in states }
            // After ENDED the last state is READY again and playback has resumed, close to the
            // start.
            TestHost.waitUntil(5_000) { states.last() == IxmeRioExoPlayer.State.STATE_READY && player.isPlaying() }
            assertTrue(player.currentPosition < 1000)
            // A tap pauses playback and shows the play button.
            player.performClick()
            assertFalse(player.isPlaying())
            assertTrue(dialog.findViewById<View>(R.id.btPlay).visibility == View.VISIBLE)
            // A second tap resumes playback.
            player.performClick()
            TestHost.waitUntil { player.isPlaying() }

            dialog.findViewById<View>(R.id.btClose).performClick()
            assertFalse(dialog.isShowing)
            // After close the PlayerView no longer holds a player.
            assertNull((player.getChildAt(0) as PlayerView).player)
            // No seek bar polling outlives the dialog.
            TestHost.waitUntil { host.lifecycleScope.coroutineContext[Job]!!.children.none { it.isActive } }
        } finally {
            service.stop()
        }
    }
}
