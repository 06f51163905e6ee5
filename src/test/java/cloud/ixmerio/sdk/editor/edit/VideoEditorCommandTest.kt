/*
 * Builds ffmpeg commands with IxmeRioVideoEditorViewModel.getCommand on a 4-second clip, runs each
 * with FFmpegKit and checks the output with ffprobe and ffmpeg's volumedetect. encode always cuts
 * 1000 to 3000 ms and writes to the same out file, so each probe reads the most recent encode.
 * IxmeRioVideoEditor.data is set to defaults when each test instance is built.
 */
package cloud.ixmerio.sdk.editor.edit

import android.net.Uri
import androidx.activity.ComponentActivity
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorData
import cloud.ixmerio.sdk.filter.parser.CGEconfigParser
import cloud.ixmerio.sdk.network.IxmeRioUploaderServiceImpl
import cloud.ixmerio.sdk.testing.TestHost
import com.arthenica.ffmpegkit.FFmpegKit
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the encode rests on: getCommand's crop, speed, volume and filter parts, each run by ffmpeg on a real clip. */
@RunWith(RobolectricTestRunner::class)
class VideoEditorCommandTest {
    private val host: ComponentActivity = TestHost.host()
    /**
     * The view model is pointed at a 4-second clip directly through _videoUri.
     */
    private val model = IxmeRioVideoEditorViewModel(host.lifecycle, IxmeRioUploaderServiceImpl {}).apply { _videoUri = Uri.fromFile(TestHost.clip(4)) }
    private val out = File.createTempFile("out", ".mp4")

    init { IxmeRioVideoEditor.data = IxmeRioVideoEditorData() }

    /**
     * Crop is passed as x, y, width, height, and scale defaults to width:height; encode fails with
     * the command as its message when ffmpeg's return code is not 0.
     */
    private fun encode(crop: IntArray, isCrop: Boolean, rate: Double = 1.0, volume: Double = 1.0, scale: String = "${crop[2]}:${crop[3]}") =
        model.getCommand(host, crop[0], crop[1], crop[2], crop[3], isCrop, 1000, 3000, rate, volume, scale, out)
            .also { assertEquals(it, 0, FFmpegKit.execute(it).returnCode.value) }

    /**
     * Merges stderr into the text read, because ffmpeg writes its logs, volumedetect included, to
     * stderr.
     */
    private fun run(vararg args: String) = ProcessBuilder(*args).redirectErrorStream(true).start().inputStream.bufferedReader().readText()
    private fun probe(entries: String) = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries, "-of", "csv=p=0", out.path).trim()
    /**
     * Reads the mean_volume in dB from volumedetect, while -f null throws the decoded output away.
     */
    private fun meanVolume() = Regex("mean_volume: (-?[\\d.]+) dB").find(run("ffmpeg", "-i", out.path, "-af", "volumedetect", "-f", "null", "-"))!!.groupValues[1].toDouble()

    @Test
    fun cropTakesTheWindowOnlyWhenEnabled() {
        val command = encode(intArrayOf(40, 20, 200, 160), true)
        // The 1000..3000 ms range becomes -ss 00:00:01.000 -to 00:00:03.000, and the crop (40, 20,
        // 200, 160) becomes crop=200:160:40:20.
        assertTrue(command, command.contains("-ss 00:00:01.000 -to 00:00:03.000 ") && command.contains("\"crop=200:160:40:20,scale=200:160,"))
        assertEquals("200,160", probe("stream=width,height"))
        // With isCrop false, the given window is ignored: crop covers the full 320x240 from 0:0,
        // and -1:480 keeps the aspect, so 320 × 480 / 240 = 640 wide.
        assertTrue(encode(intArrayOf(40, 20, 320, 240), false, scale = "-1:480").contains("\"crop=320:240:0:0,scale=-1:480,"))
        assertEquals("640,480", probe("stream=width,height"))
    }

    @Test
    fun speedAndVolumeChangeLengthAndLoudness() {
        encode(intArrayOf(0, 0, 320, 240), false)
        val (length, loud) = probe("format=duration").toDouble() to meanVolume()
        val command = encode(intArrayOf(0, 0, 320, 240), false, 2.0, 0.5)
        // Rate 2.0 becomes atempo=2.0 for audio and setpts=0.5*PTS for video; volume 0.5 becomes
        // volume=0.5.
        assertTrue(command, command.contains("-af \"volume=0.5,atempo=2.0\"") && command.contains("setpts=0.5*PTS"))
        // Twice the speed gives half the length.
        assertEquals(length / 2, probe("format=duration").toDouble(), 0.15)
        // Halving the amplitude lowers the loudness by 20·log10(0.5) ≈ 6.02 dB.
        assertEquals(loud - 6.02, meanVolume(), 0.5)
    }

    @Test
    fun filterBlendsTheChosenFilterByIntensity() {
        // With no filter, the filter chain ends at setpts.
        assertTrue(encode(intArrayOf(0, 0, 320, 240), false).endsWith("scale=320:240,setpts=1.0*PTS\" -y '${out.path}'"))
        val config = "@adjust brightness 0.1 @adjust saturation 1.2"
        // The filter is applied to a split copy and blended back by intensity: with 0.25 the
        // weights are 0.75 for the original (A) and 0.25 for the filtered copy (B).
        model.selectFilter(config)
        model.selectIntensity(0.25f)
        val command = encode(intArrayOf(0, 0, 320, 240), false)
        assertTrue(command, command.contains("setpts=1.0*PTS,split[original][copy];[copy]${CGEconfigParser.parseCommands(config)}[fg];" +
            "[original][fg]blend=all_mode=overlay:all_expr='A*0.75+B*0.25'\""))
        // Selecting the same filter again clears it back to "".
        model.selectFilter(config)
        assertEquals("", model.selectedFilter)
    }
}
