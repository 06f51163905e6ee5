/*
 * Runs the shortform editor end to end under Robolectric: the uploader screen and its WebView
 * page, the photo picker, the video editor and the cover picker, with the page's side played by
 * Page. start builds the editor with a handler that records every callback as text, then opens the
 * page. pick and edited walk the screens in order, each waiting on the state the next step needs.
 * Tests assert both what the page was sent and the exact order of handler calls. Shared objects
 * such as IxmeRioVideoEditor.data, IxmeRioCoverPicker.data and IxmeRioCommon.accessKey carry state
 * from one screen to the next.
 */
package cloud.ixmerio.sdk.editor.upload

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.activity.ComponentActivity
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.editor.IxmeRioCoverPicker
import cloud.ixmerio.sdk.editor.IxmeRioCoverPickerHandler
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.IxmeRioShortformEditor
import cloud.ixmerio.sdk.editor.IxmeRioShortformEditorHandler
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.cover.IxmeRioCoverPickerActivity
import cloud.ixmerio.sdk.editor.dialog.IxmeRioShortformPreviewDialog
import cloud.ixmerio.sdk.editor.edit.IxmeRioVideoEditorActivity
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.request.IxmeRioShortformStatus
import cloud.ixmerio.sdk.testing.TestHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The whole create-a-shortform flow through IxmeRioShortformEditor.start, the page played through its bridge. */
@RunWith(RobolectricTestRunner::class)
class ShortformEditorTest {
    /**
     * Each handler callback is recorded in order as event with command and payload, error with
     * code, success, or cancel.
     */
    private val calls = mutableListOf<String>()
    private lateinit var page: Page

    private fun start(data: IxmeRioShortformUploaderData = IxmeRioShortformUploaderData()) {
        val host = TestHost.host()
        IxmeRioShortformEditor(host).setShortformUploaderData(data).setHandler(object : IxmeRioShortformEditorHandler() {
            override fun onEvent(context: Context, command: String, payload: Map<String, Any>) { calls += "event $command $payload" }
            override fun onError(context: Context, error: IxmeRioCommonError) { calls += "error ${error.code}" }
            override fun onSuccess(activity: ComponentActivity) { calls += "success" }
            override fun onCancel() { calls += "cancel" }
        }).start()
        page = Page.open(host)
    }

    /** The page's video-edit click, then the photo picker answered with [file], or closed with nothing picked. */
    private fun pick(file: File?) {
        page.send("SDK_UGC_CLICK_VIDEO_EDIT")
        // Robolectric keeps one list of started intents for the whole app: take them all.
        val pickers = generateSequence { shadowOf(page.screen).nextStartedActivityForResult }.map { it.intent }
            .filter { it.component == null }.toList().also { generateSequence { shadowOf(page.screen).nextStartedActivity }.count() }
        val picker = pickers.single()
        assertEquals(MediaStore.ACTION_PICK_IMAGES to "video/*", picker.action to picker.type)
        // A cancel carries no data intent, while a pick carries the file's file: URI as its data.
        shadowOf(page.screen).receiveResult(picker, if (file == null) RESULT_CANCELED else RESULT_OK, file?.let { Intent().setData(Uri.fromFile(it)) })
    }

    /** Picks a clip and confirms the video editor; gives its result and the cover picker its success opened. */
    private fun edited(): Pair<IxmeRioEditorResultData, IxmeRioCoverPickerActivity> {
        pick(TestHost.clip(2))
        val editor = TestHost.opened(page.screen, IxmeRioVideoEditorActivity::class.java).get()
        TestHost.waitUntil { editor.rightProgress > 0 && editor.buttonTotalCount > 0 }
        editor.findViewById<View>(R.id.nextButton).performClick()
        // Editing is allowed up to 90 s. peek leaves the started intent in place so that
        // TestHost.opened can take it next.
        TestHost.waitUntil(90_000) { shadowOf(editor).peekNextStartedActivity() != null }
        assertTrue(editor.isFinishing)
        // The editor hands its result back through its result intent as it finishes.
        val result = shadowOf(editor).resultIntent.getParcelableExtra(IxmeRioVideoEditor.CONST_EDIT_RESULT, IxmeRioEditorResultData::class.java)!!
        val cover = TestHost.opened(editor, IxmeRioCoverPickerActivity::class.java).get()
        // The cover picker counts as ready once its seek bar is enabled and a frame is shown.
        TestHost.waitUntil { cover.seekBar.isEnabled && cover.cover.drawable != null }
        return result to cover
    }

    @Test
    fun wholeFlowCreatesShortformAndOpensItsEditPage() {
        start(IxmeRioShortformUploaderData(tags = listOf("sea")))
        page.commit()
        // No products were given, so the page is sent an empty products list next to the tags.
        assertEquals("SET_SHOW_UGC_EDIT_PAGE" to """{"tags":["sea"],"products":[]}""", page.sent.let { it.first to it.second.toString() })
        page.send("SDK_UGC_CLICK_VIDEO_EDIT")
        pick(null)
        // Cancelling the picker starts no other screen.
        assertNull(shadowOf(page.screen).nextStartedActivity)

        val (result, cover) = edited()
        // The editor's state is read from the shared IxmeRioVideoEditor.data, not from its result
        // intent.
        assertEquals(true to IxmeRioShortformStatus.CLOSED, IxmeRioVideoEditor.data.isCreatedShortform to IxmeRioVideoEditor.data.shortformStatus)
        // The cover picker is given the edited local file, and the shortsId from the editor's
        // result is stored in IxmeRioCoverPicker.data.
        assertEquals(result.localVideoUri, cover.intent.getParcelableExtra("const_uri", Uri::class.java))
        assertEquals(result.shortsId!!, IxmeRioCoverPicker.data.shortsId)
        cover.findViewById<View>(R.id.nextButton).performClick()
        // The cover picker's next button is given up to 30 s to make the uploader screen send the
        // page the shortform.
        TestHost.waitUntil(30_000) { page.sent.first == "SET_SHOW_UGC_EDIT_PAGE_WITH_SHORTS" }
        assertEquals(result.shortsId, page.sent.second.getJSONObject("shorts")["id"])
        assertTrue(cover.isFinishing)
        // Three clicks reach the handler as events: the one sent directly, the one in pick(null)
        // and the one in edited(). No error, success or cancel is recorded.
        assertEquals(List(3) { "event SDK_UGC_CLICK_VIDEO_EDIT {}" }, calls)
    }

    @Test
    fun coverChangeOpensPickerOnOriginUrlAndPlayOpensPreview() {
        start()
        // The handler an earlier flow left behind is not the one this picker calls.
        IxmeRioCoverPicker.handler = object : IxmeRioCoverPickerHandler() {
            override fun onError(context: Context, error: IxmeRioCommonError) { calls += "stale" }
        }
        val url = Uri.fromFile(TestHost.clip(1)).toString()
        page.send("SDK_UGC_CLICK_COVER_CHANGE", Page.shorts("s5", url))
        val started = shadowOf(page.screen).nextStartedActivity
        // The picker is started with the card's originVideoUrl as its path.
        assertEquals(IxmeRioCoverPickerActivity::class.java.name to url, started.component!!.className to started.getStringExtra("const_path"))
        assertEquals("s5", IxmeRioCoverPicker.data.shortsId)
        // A file: URL is no served file: the download fails and the picker closes with the error.
        val picker = Robolectric.buildActivity(IxmeRioCoverPickerActivity::class.java, started).setup().get()
        TestHost.waitUntil { picker.isFinishing }
        assertEquals("error 9900", calls.last())
        page.send("SDK_UGC_CLICK_VIDEO_PLAY", Page.shorts("s5", url))
        val dialog = ShadowDialog.getLatestDialog() as IxmeRioShortformPreviewDialog
        assertTrue(dialog.isShowing)
        // IxmeRioExoPlayer holds exactly one PlayerView child, whose player has loaded the card's
        // URL.
        val player = dialog.findViewById<IxmeRioExoPlayer>(R.id.player).children.filterIsInstance<PlayerView>().single().player!!
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        dialog.dismiss()
    }

    @Test
    fun errorsOfUploaderVideoEditorAndCoverPickerReachTheHandler() {
        start()
        // A network error from the page is reported twice: once as an event, and once as an error
        // carrying the page's statusCode.
        page.send("SDK_UGC_NETWORK_ERROR", """{"statusCode":502,"message":"gateway"}""")
        pick(File("/nonexistent/clip.mp4"))
        val editor = TestHost.opened(page.screen, IxmeRioVideoEditorActivity::class.java).get()
        // A missing file makes the editor close on its own, reporting error 9003 before the next
        // pick.
        TestHost.waitUntil { editor.isFinishing }
        val (_, cover) = edited()
        // The key is set before the cover's next button is clicked, so the request that step makes
        // is answered with 401.
        IxmeRioCommon.accessKey = "refused-key"
        cover.findViewById<View>(R.id.nextButton).performClick()
        // The three errors are 502 from the page, 9003 from the editor and 401 from the refused
        // key.
        TestHost.waitUntil(30_000) { calls.count { it.startsWith("error") } == 3 }
        assertEquals(listOf("event SDK_UGC_NETWORK_ERROR {statusCode=502, message=gateway}", "error 502", "event SDK_UGC_CLICK_VIDEO_EDIT {}", "error 9003",
            "event SDK_UGC_CLICK_VIDEO_EDIT {}", "error 401"), calls)
    }
}
