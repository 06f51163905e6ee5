package cloud.ixmerio.sdk.filter.parser

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * Turns a CGE filter config, such as "@adjust brightness 0.1 @adjust saturation 1.2", into the
 * FFmpeg filter chain doing the same adjustments, joined by commas ("" when nothing applies).
 * Each CGE adjustment becomes the FFmpeg filter for the same operation, its value converted to
 * that filter's unit and clamped to its range. Rules other than @adjust, and unknown adjustments,
 * are skipped.
 */
object CGEconfigParser {
    @JvmStatic
    fun parseCommands(config: String): String = config.split('@').mapNotNull { rule ->
        val words = rule.trim().split(Regex("[\\s,]+"))
        val values = words.drop(2).mapNotNull { it.toDoubleOrNull() }
        if (words[0] != "adjust" || words.size < 3 || values.isEmpty()) null else adjust(words[1], values)
    }.joinToString(",")

    private fun adjust(name: String, v: List<Double>): String? = when (name) {
        "brightness" -> brightness(v[0])
        // CGE scales each channel around 0.5, as eq does for luma.
        "contrast" -> "eq=contrast=${n(v[0], -1000.0, 1000.0)}"
        // CGE mixes each pixel with its grey by the factor, as eq scales chroma.
        "saturation" -> "eq=saturation=${n(v[0], 0.0, 3.0)}"
        "gamma" -> "eq=gamma=${n(v[0], 0.1, 10.0)}"
        // CGE multiplies by 2^value, as exposure does for its EV.
        "exposure" -> "exposure=exposure=${n(v[0], -3.0, 3.0)}"
        // CGE turns the hue by value radians in YIQ, whose axes are mirrored against FFmpeg's U/V.
        "hue" -> "hue=H=${n(v[0], -1000.0, 1000.0)}"
        // CGE adds value * (pixel - its 3x3 mean), which is unsharp's 3x3 mask.
        "sharpen" -> n(v[0], 0.0, 5.0).let { "unsharp=3:3:$it:3:3:$it" }
        "whitebalance" -> whiteBalance(v[0], v.getOrElse(1) { 1.0 })
        else -> null
    }

    /** CGE's brightness curve, fixed at black and white and lifting the midtones, as curve points. */
    private fun brightness(value: Double): String? {
        if (abs(value) < 0.001) return null
        val fac = sqrt(2.0) / value
        val points = (0..4).joinToString(" ") { i ->
            val x = i / 4.0
            val y = 1 - x - fac / sqrt(2.0) +
                    sign(value) * sqrt(1 - sqrt(2.0) * fac + 2 * sqrt(2.0) * x * fac + 0.5 * fac * fac)
            "${n(x)}/${n(y, 0.0, 1.0)}"
        }
        return "curves=all='$points'"
    }

    /**
     * CGE's white balance: the channel gains that neutralise a daylight illuminant of
     * 6500 + 5400 * temperature kelvin (CIE daylight locus), green divided by tint, normalised to
     * keep the luma.
     */
    private fun whiteBalance(temperature: Double, tint: Double): String {
        val t = (temperature * 5400 + 6500).coerceIn(1200.0, 12000.0) / 1000
        val xD = when {
            t < 4 -> 0.27475 / t.pow(3) - 0.98598 / (t * t) + 1.17444 / t + 0.145986
            t < 7 -> -4.6070 / t.pow(3) + 2.9678 / (t * t) + 0.09911 / t + 0.244063
            else -> -2.0064 / t.pow(3) + 1.9018 / (t * t) + 0.24748 / t + 0.237040
        }
        val yD = -3 * xD * xD + 2.87 * xD - 0.275
        val x = xD / yD
        val z = (1 - xD - yD) / yD
        val white = listOf(
            x * 3.24074 - 1.53726 - z * 0.498571,
            (-x * 0.969258 + 1.87599 + z * 0.0415557) / tint.coerceIn(0.02, 5.0),
            x * 0.0556352 - 0.203996 + z * 1.05707
        )
        val gains = white.map { white.max() / it }
        val luma = gains[0] * 0.299 + gains[1] * 0.587 + gains[2] * 0.114
        val (r, g, b) = gains.map { n(it / luma, -2.0, 2.0) }
        return "colorchannelmixer=rr=$r:gg=$g:bb=$b"
    }

    private fun n(value: Double, min: Double = value, max: Double = value): String =
        BigDecimal(value.coerceIn(min, max)).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
