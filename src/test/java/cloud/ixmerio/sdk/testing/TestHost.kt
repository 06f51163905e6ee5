package cloud.ixmerio.sdk.testing

import android.app.Activity
import android.os.Looper
import androidx.activity.ComponentActivity
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.stub.service.IxmeRioServiceStub
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host app's part in the tests: settings, the service stand-in, real media made by ffmpeg, and waits. */
object TestHost {
    const val ACCESS_KEY = "test-access-key"

    val service: IxmeRioServiceStub by lazy {
        IxmeRioServiceStub.start(0, ACCESS_KEY, Files.createTempDirectory("ixmerio-service"))
    }

    /** A host activity, with IxmeRioCommon and the network setting pointed at the service stand-in. */
    fun host(): ComponentActivity {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        IxmeRioCommon.atomicContext.set(host.applicationContext)
        IxmeRioCommon.accessKey = ACCESS_KEY
        IxmeRioNetwork.baseUrl = "http://127.0.0.1:${service.port()}"
        return host
    }

    /** Opens the activity that [host] started last, as the system would. */
    fun <T : Activity> opened(host: Activity, type: Class<T>): ActivityController<T> {
        val intent = shadowOf(host).nextStartedActivity
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** A clip of [seconds] with picture and sound, [size] WxH. */
    fun clip(seconds: Int = 3, size: String = "320x240"): File = ffmpeg("mp4",
        "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=$size:rate=25",
        "-f", "lavfi", "-i", "sine=duration=$seconds", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest")

    fun image(size: String = "300x200"): File = ffmpeg("jpg", "-f", "lavfi", "-i", "testsrc=size=$size", "-frames:v", "1")

    private fun ffmpeg(extension: String, vararg args: String): File {
        val out = File.createTempFile("media", ".$extension")
        val process = ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args + out.path).inheritIO().start()
        check(process.waitFor() == 0) { "ffmpeg failed" }
        return out
    }

    /** Runs the main looper until [done] holds, for at most [timeoutMs] of real time. */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
