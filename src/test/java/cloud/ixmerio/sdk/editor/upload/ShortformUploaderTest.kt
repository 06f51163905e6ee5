/*
 * Tests the shortform uploader screen on its own: the URL and query payload its WebView loads, the
 * messages it sends the page, and how events from the page's script reach a recording handler.
 * Page, which the editor tests also use, stands in for the page. send calls the JavaScript bridge
 * the way the script would, commit fires the page-visible callback, and sent parses the last
 * script the screen evaluated. Most tests open a fresh screen with open, which starts the uploader
 * from a new host and waits for its first load.
 */
package cloud.ixmerio.sdk.editor.upload

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.testing.TestHost
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The upload page's part: the uploader screen [host] started last, its WebView and its bridge. */
internal class Page(val screen: ComponentActivity) {
    val web: WebView = screen.findViewById(R.id.shortformUploadContentWebView)
    val shadow get() = shadowOf(web)

    /** The last message the screen sent to the page, as (type, message). */
    val sent: Pair<String, JSONObject>
        get() = Regex("""ExternalMessageManager\?\.send\('(\w+)', (.*)\)""").find(shadow.lastEvaluatedJavascript)!!
            .destructured.let { (type, message) -> type to JSONObject(message) }

    /**
     * Calls the WebViewClient's page-visible callback directly with the last loaded URL, as the
     * WebView would when that page becomes visible.
     */
    fun commit() = shadow.webViewClient.onPageCommitVisible(web, shadow.lastLoadedUrl)

    /** Calls the bridge as the page's script does, on a thread of its own, then runs what it posted. */
    fun send(name: String, payload: String? = null, type: String = "EXTERNAL_MESSAGE") {
        val bridge = shadow.getJavascriptInterface("IxmeRioBridgeInterface")
        // The event is a JSON object with name and a metadata.type. The payload goes as the second
        // argument and may be null.
        val event = JSONObject().put("name", name).put("metadata", JSONObject().put("type", type)).toString()
        // getJavascriptInterface gives the bridge untyped, so its method is found by reflection.
        // join waits for the call to return before the main looper runs the work it posted.
        thread { bridge.javaClass.getMethod("onReceiveIxmerioShortsEvent", String::class.java, String::class.java)
            .invoke(bridge, event, payload) }.join()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        fun open(host: ComponentActivity) = Page(TestHost.opened(host, IxmeRioShortformUploaderActivity::class.java).get())
            .apply { TestHost.waitUntil { shadow.lastLoadedUrl != null } }

        /**
         * Builds the page's shorts payload holding a single card that carries only originVideoUrl.
         */
        fun shorts(id: String, url: String) = """{"shorts":{"shortsId":"$id","cards":[{"originVideoUrl":"$url"}]}}"""
    }
}

@RunWith(RobolectricTestRunner::class)
class ShortformUploaderTest {
    private val calls = mutableListOf<String>()
    /**
     * Set when the page asks for the video editor, so a test can answer through it.
     */
    private var messenger: IxmeRioShortformUploaderMessenger? = null
    private val handler = object : IxmeRioShortformUploaderHandler() {
        override fun onEvent(context: Context, command: String, payload: Map<String, Any>) { calls += "event $command $payload" }
        override fun onError(context: Context, error: IxmeRioCommonError) { calls += "error ${error.code} ${error.message}" }
        override fun onSuccess(uploaderActivity: ComponentActivity) { calls += "success" }
        override fun onOpenVideoEditor(uploaderActivity: ComponentActivity, messenger: IxmeRioShortformUploaderMessenger) {
            calls += "videoEditor"; this@ShortformUploaderTest.messenger = messenger
        }
        override fun onOpenCoverPicker(uploaderActivity: ComponentActivity, data: IxmeRioShortformData) { calls += "cover $data" }
        override fun onPlayPreview(uploaderActivity: ComponentActivity, data: IxmeRioShortformData) { calls += "play $data" }
    }

    private fun open(data: IxmeRioShortformUploaderData = IxmeRioShortformUploaderData(), host: ComponentActivity = TestHost.host()): Page {
        IxmeRioShortformUploader(host).setData(data).setHandler(handler).start()
        return Page.open(host)
    }

    @Test
    fun loadsUgcUrlWithPayloadAndReportsRefusedConfig() {
        IxmeRioCommon.guestUid = "guest-7"
        IxmeRioCommon.utmSource = "news"
        val page = open(IxmeRioShortformUploaderData(ui = IxmeRioShortformUploaderUiData(rating = true)))
        val url = Uri.parse(page.shadow.lastLoadedUrl)
        // These are reset right after the URL is read, so the values stay out of later tests.
        IxmeRioCommon.guestUid = null
        IxmeRioCommon.utmSource = null
        assertEquals("http://127.0.0.1:${TestHost.service.port()}/ugc/index.html", url.buildUpon().clearQuery().toString())
        val payload = JSONObject(url.getQueryParameter("payload")!!)
        // uiRating comes from the data given to open. uiHashTag and uiVideoChange keep the values
        // IxmeRioShortformUploaderUiData has when only rating is set.
        assertEquals(listOf(TestHost.ACCESS_KEY, "guest-7", "news", "1.8.3", true, true, false),
            listOf("ak", "guestUid", "utm_source", "sdkVersion", "uiRating", "uiHashTag", "uiVideoChange").map { payload[it] })
        assertEquals(page.screen.packageManager.getPackageInfo(page.screen.packageName, 0).versionName, payload.opt("appVersion"))

        val host = TestHost.host()
        IxmeRioCommon.accessKey = "refused-key"
        // No handler is set on this uploader, yet the error lands in calls, so the handler set by
        // the earlier open is the one called.
        IxmeRioShortformUploader(host).start()
        val screen = TestHost.opened(host, IxmeRioShortformUploaderActivity::class.java).get()
        TestHost.waitUntil { calls.isNotEmpty() }
        assertEquals(listOf("error 401 Access key refused"), calls)
        // With the key refused, the screen never loads the page.
        assertNull(shadowOf(screen.findViewById<WebView>(R.id.shortformUploadContentWebView)).lastLoadedUrl)
    }

    @Test
    fun firstCommitInitialisesEditorAndOpensShorts() {
        val products = listOf(IxmeRioShortformUploaderProductData(productId = "p1", sku = "k1"))
        val page = open(IxmeRioShortformUploaderData(tags = listOf("sea"), products = products))
        page.commit()
        // Without a shortsId, the page is told to show the empty edit page with the tags and
        // products.
        assertEquals("SET_SHOW_UGC_EDIT_PAGE" to """{"tags":["sea"],"products":[{"productId":"p1","sku":"k1"}]}""",
            page.sent.let { it.first to it.second.toString() })

        val withShorts = open(IxmeRioShortformUploaderData(shortsId = "s42", tags = listOf("sea")))
        withShorts.commit()
        // With a shortsId, only the id is sent and the tags are left out.
        assertEquals("SET_SHOW_UGC_EDIT_PAGE_WITH_SHORTS" to """{"shorts":{"id":"s42"}}""",
            withShorts.sent.let { it.first to it.second.toString() })
    }

    @Test
    fun pageEventsReachHandler() {
        val page = open()
        // Only EXTERNAL_MESSAGE events reach the handler, so this internal one is dropped.
        page.send("SDK_UGC_UPLOAD_COMPLETE", type = "INTERNAL_MESSAGE")
        assertEquals(emptyList<String>(), calls)
        page.send("SDK_UGC_CLICK_VIDEO_EDIT", """{"from":"page"}""")
        // Answering through the messenger tells the page to show the uploaded shortform.
        messenger!!.upload("s9")
        assertEquals("SET_SHOW_UGC_EDIT_PAGE_WITH_SHORTS" to "s9", page.sent.let { it.first to it.second.getJSONObject("shorts")["id"] })
        page.send("SDK_UGC_CLICK_COVER_CHANGE", Page.shorts("s1", "http://v/1.mp4"))
        page.send("SDK_UGC_CLICK_VIDEO_PLAY", Page.shorts("s2", "http://v/2.mp4"))
        page.send("SDK_UGC_NETWORK_ERROR", """{"statusCode":503,"message":"down"}""")
        // Without a payload, the error has code 9900 and an empty message.
        page.send("SDK_UGC_NETWORK_ERROR")
        page.send("SDK_UGC_UPLOAD_COMPLETE")
        // This is the expected toString of the parsed data: one card with only originVideoUrl set.
        val card = { id: String, n: Int -> "IxmeRioShortformData(shortsId=$id, cards=[IxmeRioShortformCardData(resourceType=null, " +
            "mediaId=null, originVideoUrl=http://v/$n.mp4, poster=null)])" }
        assertEquals(listOf("event SDK_UGC_CLICK_VIDEO_EDIT {from=page}", "videoEditor",
            "event SDK_UGC_CLICK_COVER_CHANGE {shorts=${JSONObject(Page.shorts("s1", "http://v/1.mp4"))["shorts"]}}", "cover ${card("s1", 1)}",
            "event SDK_UGC_CLICK_VIDEO_PLAY {shorts=${JSONObject(Page.shorts("s2", "http://v/2.mp4"))["shorts"]}}", "play ${card("s2", 2)}",
            "event SDK_UGC_NETWORK_ERROR {statusCode=503, message=down}", "error 503 down",
            "event SDK_UGC_NETWORK_ERROR {}", "error 9900 ", "event SDK_UGC_UPLOAD_COMPLETE {}", "success"), calls)
        // Upload complete calls onSuccess but leaves the screen open.
        assertFalse(page.screen.isFinishing)
        (page.shadow.getJavascriptInterface("IxmeRioBridgeInterface") as IxmeRioShortformUploaderWebInterface)
            .sendMessage(IxmeRioShortformUploaderOnEventData("SET_TAGS", mapOf("tags" to "sea side")))
        assertEquals("SET_TAGS" to """{"tags":"sea side"}""", page.sent.let { it.first to it.second.toString() })
        page.send("CLOSE_SHORTFORM_UGC_DETAIL")
        assertTrue(page.screen.isFinishing)
        // Either close message finishes the screen, whether or not the page was committed first.
        open().apply { send("CLOSE_UGC_LIST_PAGE") }.also { assertTrue(it.screen.isFinishing) }
    }

    @Test
    fun backGoesToReadyPageOtherwiseCloses() {
        val page = open()
        val network = page.screen.getSystemService(ConnectivityManager::class.java)
        // Reports an active network with internet access.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        page.commit()
        page.screen.onBackPressed()
        // Back before the page reports it is initialised closes the screen.
        assertTrue(page.screen.isFinishing)

        val ready = open()
        ready.commit()
        ready.send("ON_SHORTFORM_UGC_EDIT_INITIALIZED")
        ready.screen.onBackPressed()
        // Once the page is initialised and the device is online, back is passed to the page
        // instead of closing the screen.
        assertEquals("ON_CLICK_SYSTEM_BACK_BUTTON", ready.sent.first)
        assertFalse(ready.screen.isFinishing)

        shadowOf(network).clearAllNetworks()
        ready.screen.onBackPressed()
        // With no network, back closes even an initialised page.
        assertTrue(ready.screen.isFinishing)
    }
}
