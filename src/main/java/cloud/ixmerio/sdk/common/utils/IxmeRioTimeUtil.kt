package cloud.ixmerio.sdk.common.utils

import java.util.Locale

object IxmeRioTimeUtil {
    /** Milliseconds as FFmpeg's -ss/-to expect them: HH:MM:SS.mmm (negative counts as 0). */
    @JvmStatic
    fun encodeConvertTime(ms: Long): String {
        val t = ms.coerceAtLeast(0)
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", t / 3_600_000, t / 60_000 % 60, t / 1000 % 60, t % 1000)
    }
}
