package cloud.ixmerio.sdk.filter

import cloud.ixmerio.sdk.filter.parser.CGEconfigParser.parseCommands
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CGEconfigParserTest {
    @Test
    fun mapsEachAdjustmentToItsFfmpegFilter() {
        assertEquals("", parseCommands(""))
        assertEquals(
            "eq=contrast=1.3,eq=saturation=1.2,eq=gamma=1.2,exposure=exposure=0.5,hue=H=0.5,unsharp=3:3:0.8:3:3:0.8",
            parseCommands("@adjust contrast 1.3 @adjust saturation 1.2 @adjust gamma 1.2 " +
                    "@adjust exposure 0.5 @adjust hue 0.5 @adjust sharpen 0.8")
        )
        // CGE's brightness curve keeps black and white and lifts mid-grey by about half the value.
        assertEquals("curves=all='0/0 0.25/0.2894 0.5/0.5499 0.75/0.7857 1/1'", parseCommands("@adjust brightness 0.1"))
        // White balance: neutral at 0, warmer (red up, blue down) above, greener with tint above 1.
        assertEquals("colorchannelmixer=rr=1.0002:gg=0.9997:bb=1.0013", parseCommands("@adjust whitebalance 0 1"))
        assertEquals("colorchannelmixer=rr=1.1065:gg=0.9822:bb=0.8122", parseCommands("@adjust whitebalance 0.3 1"))
        assertEquals("colorchannelmixer=rr=0.8589:gg=1.1436:bb=0.6304", parseCommands("@adjust whitebalance 0.3, 1.5"))
        // Clamped to FFmpeg's ranges; other rules and unknown adjustments are skipped.
        assertEquals(
            "eq=saturation=3,exposure=exposure=-3",
            parseCommands("@curve RGB(0,0)(255,255) @adjust saturation 9 @adjust foo 1 @adjust exposure -5")
        )
    }

    @Test
    fun encodeWithAFilterChangesThePicture() {
        val dir = Files.createTempDirectory("filter").toFile()
        val clip = File(dir, "clip.mp4")
        // A mid-tone picture: CGE's curves keep pure black and white as they are.
        FFmpegKit.execute("-f lavfi -i color=c=0x806040:size=160x120:duration=1 -pix_fmt yuv420p -y '$clip'")
        // The first frame's mean red, green and blue after the filter, blended as the editor splices it.
        fun meanRgb(config: String): List<Double> {
            val filter = parseCommands(config)
            val graph = if (filter.isEmpty()) "null" else
                "split[original][copy];[copy]$filter[fg];[original][fg]blend=all_mode=overlay:all_expr='A*0.3+B*0.7'"
            val raw = File(dir, "frame.rgb")
            val session = FFmpegKit.execute("-i '$clip' -filter_complex \"$graph\" -frames:v 1 -f rawvideo -pix_fmt rgb24 -y '$raw'")
            assertTrue(ReturnCode.isSuccess(session.returnCode))
            val bytes = raw.readBytes()
            return (0..2).map { c -> bytes.indices.filter { it % 3 == c }.sumOf { bytes[it].toInt() and 0xff }.toDouble() / (bytes.size / 3) }
        }
        val (r, g, b) = meanRgb("")
        val bright = meanRgb("@adjust brightness 0.5")
        assertTrue(bright.sum() > r + g + b + 60)
        val warm = meanRgb("@adjust whitebalance 0.5 1")
        assertTrue(warm[0] > r + 5 && warm[2] < b - 5)
    }
}
