package cloud.ixmerio.sdk.editor.edit

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.editor.IxmeRioEditorLocalData
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorData
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditorHandler
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.edit.trim.adapter.IxmeRioTrimThumbnailAdapter
import cloud.ixmerio.sdk.testing.TestHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The video editor job through IxmeRioVideoEditor.start on a real clip, one test per item of the job. */
@RunWith(RobolectricTestRunner::class)
class VideoEditorJobTest {
    private val events = mutableListOf<String>()
    private val errors = mutableListOf<IxmeRioCommonError>()
    private var result: IxmeRioEditorResultData? = null
    private var cancels = 0
    private lateinit var host: ComponentActivity
    private lateinit var controller: ActivityController<IxmeRioVideoEditorActivity>
    private val screen get() = controller.get()

    private fun open(clip: File = TestHost.clip(), data: IxmeRioVideoEditorData = IxmeRioVideoEditorData()) {
        host = TestHost.host()
        IxmeRioVideoEditor(host).setData(data).setHandler(object : IxmeRioVideoEditorHandler() {
            override fun onSuccess(videoEditorActivity: ComponentActivity, result: IxmeRioEditorResultData) { this@VideoEditorJobTest.result = result }
            override fun onEvent(context: android.content.Context, command: String, payload: Map<String, Any>) { events += command }
            override fun onError(context: android.content.Context, error: IxmeRioCommonError) { errors += error }
            override fun onCancel() { cancels++ }
        }).start(IxmeRioEditorLocalData(Uri.fromFile(clip)))
        controller = TestHost.opened(host, IxmeRioVideoEditorActivity::class.java)
        TestHost.waitUntil { screen.cropVideoView.videoView.player != null && thumbs().isNotEmpty() }
    }

    private fun thumbs() = (screen.findViewById<RecyclerView>(R.id.videoEditorThumbnailRecyclerView).adapter as IxmeRioTrimThumbnailAdapter).currentList
    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun opensWithTheClipsDuration() {
        open(TestHost.clip(5))
        assertEquals(0L, screen.leftProgress)
        assertTrue(screen.rightProgress in 4900..5100)
        assertEquals("5s", text(R.id.videoEditorCutSecondText))
        assertEquals(screen.thumbnailItemCount, thumbs().size)
        assertTrue(thumbs().all { it.bitmap != null && it.bitmap!!.width == 320 })
    }
}
