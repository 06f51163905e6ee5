package cloud.ixmerio.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.ComponentActivity
import cloud.ixmerio.stub.service.IxmeRioServiceStub
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the example host app on this machine's Android host (Robolectric), with the service
 * stand-in started for it:
 * mvn -B test -Dtest=ExampleRun -Dexample.entry=video-editor -Dexample.input=/path/to/clip.mp4
 * It prints the screen that opened and the callbacks received; it plays no user's part.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val entry = System.getProperty("example.entry")
            ?: error("give -Dexample.entry=video-editor|cover-picker|image-editor|uploader|shortform-editor")
        val service = IxmeRioServiceStub.start(Integer.getInteger("example.port", 0), "example-key", null)
        try {
            val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            ExampleHostApp(host).start(entry, System.getProperty("example.input", ""), "example-key", "http://127.0.0.1:${service.port()}")
            run(3000)
            val started = shadowOf(host).nextStartedActivity
            val screen = if (started != null) {
                Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<ComponentActivity>, started).setup().get()
                    .also { run(5000) }.window.decorView
            } else ShadowDialog.getLatestDialog()?.window?.decorView
            println("opened: ${started?.component?.className ?: ShadowDialog.getLatestDialog()?.javaClass?.name ?: "nothing"}")
            screen?.let { println("shows: ${shown(it)}") }
            run(2000)
        } finally {
            service.stop()
        }
    }

    /** Lets the main looper and the background work run for [ms] of real time. */
    private fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** The first text a screen shows, or the page its web view loaded. */
    private fun shown(view: View): String? = when {
        view.visibility != View.VISIBLE -> null
        view is WebView -> "page ${shadowOf(view).lastLoadedUrl}"
        view is TextView && view.text.isNotBlank() -> "\"${view.text}\""
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shown(view.getChildAt(it)) }
        else -> null
    }
}
