/*
 * Bridges a WebView page and the native uploader listener in both directions. Outbound methods
 * build JavaScript calls that pass an event name and a JSON payload to the page's
 * ExternalMessageManager, or to setShortformUgcList. The page calls back into
 * onReceiveIxmerioShortsEvent, which moves to the view's thread, skips internal messages and
 * forwards the raw event to onEventLiveData when it is observed. It then dispatches by name to the
 * listener. pageInitializedFlow turns true once the page reports its edit view is ready, so
 * callers can wait on it before sending.
 */
package cloud.ixmerio.sdk.editor.upload

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.utils.IxmeRioSingleLiveData
import cloud.ixmerio.sdk.editor.extension.toMap
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

@Keep
internal class IxmeRioShortformUploaderWebInterface(
    private val webView: WebView,
    private val listener: IxmeRioShortformUploaderBaseListener
) {

    /**
     * Starts false and is set only to true, by ON_SHORTFORM_UGC_EDIT_INITIALIZED; nothing here
     * resets it.
     */
    private val _pageInitializedFlow = MutableStateFlow(false)
    val pageInitializedFlow: StateFlow<Boolean> = _pageInitializedFlow

    /**
     * Carries each non-internal page event name with its payload converted to a map, but only
     * while something observes it.
     */
    val onEventLiveData = IxmeRioSingleLiveData<IxmeRioShortformUploaderOnEventData>()
    private fun sendMessage(
        type: IxmeRioShortformUploaderEvent,
        message: IxmeRioShortformUploaderBaseMessage
    ) {
        // The optional chaining makes the call a no-op if the page has not defined the manager,
        // and the empty callback discards the result. The event name goes inside quotes and the
        // message JSON is inserted unquoted, as an object literal.
        webView.evaluateJavascript(
            "window.cloud?.ixmerio?.ExternalMessageManager?.send('${type.name}', ${message.toJson()})",
            {})
    }

    internal fun showEditPage(
        editorData: IxmeRioShortformUploaderData
    ) {
        sendMessage(IxmeRioShortformUploaderEvent.SET_SHOW_UGC_EDIT_PAGE, editorData.toWeb())

    }

    /**
     * Nests the id in ShortsInfo and ShortsId before sending; the messenger given to
     * onOpenVideoEditor also calls this.
     */
    fun showEditPageWithShorts(id : String) {
        sendMessage(IxmeRioShortformUploaderEvent.SET_SHOW_UGC_EDIT_PAGE_WITH_SHORTS, ShortsInfo(ShortsId(id)))
    }

    fun onClickSystemBackButton() {
        sendMessage(
            IxmeRioShortformUploaderEvent.ON_CLICK_SYSTEM_BACK_BUTTON,
            EmptyMessage()
        )
    }

    /**
     * The page invokes this off the main thread, so the work is posted to the view's thread, where
     * LiveData setValue and listener callbacks run. ixmerioEvent must be a JSON object with a name
     * string and a metadata object holding type, or the JSON getters throw.
     */
    @JavascriptInterface
    fun onReceiveIxmerioShortsEvent(ixmerioEvent: String, payload: String?) {
        webView.post {
            val jsonObject = JSONObject(ixmerioEvent)
            val name = jsonObject.getString("name")
            // Messages of type INTERNAL_MESSAGE stop here and reach neither onEventLiveData nor
            // the listener.
            if (jsonObject.getJSONObject("metadata").get("type") == IxmeRioShortformUploaderEvent.INTERNAL_MESSAGE.name) {
                return@post
            }

            if (onEventLiveData.hasObservers()) {
                onEventLiveData.setValue(
                    IxmeRioShortformUploaderOnEventData(
                        name,
                        payload.toMap()
                    )
                )
            }

            // Names not listed below cause no listener call, and both close events map to the same
            // onClose.
            when (name) {

                "ON_SHORTFORM_UGC_EDIT_INITIALIZED" -> {
                    _pageInitializedFlow.value = true
                }

                "CLOSE_SHORTFORM_UGC_DETAIL" -> {
                    listener.onClose()
                }

                "CLOSE_UGC_LIST_PAGE" -> {
                    listener.onClose()
                }

                "SDK_UGC_CLICK_COVER_CHANGE" -> {
                    // A missing or unparsable payload yields null, so the listener gets null
                    // shorts rather than an exception; parsing happens before the listener type
                    // check.
                    val detailInfo: ShortsDetailInfo? = try {
                        payload?.let {
                            val gson: Gson = GsonBuilder().serializeNulls().create()
                            gson.fromJson(
                                it,
                                object : TypeToken<ShortsDetailInfo>() {}.type
                            )
                        }
                    } catch (e: Exception) {
                        null
                    }
                    // Only the content bridge listener has onOpenCoverPicker; any other listener
                    // drops this event after parsing.
                    if (listener !is IxmeRioShortformUploadContentWebBridgeListener) {
                        return@post
                    }
                    listener.onOpenCoverPicker(
                        detailInfo?.shorts
                    )
                }

                "SDK_UGC_CLICK_VIDEO_PLAY" -> {
                    val detailInfo: ShortsDetailInfo? = try {
                        payload?.let {
                            val gson: Gson = GsonBuilder().serializeNulls().create()
                            gson.fromJson(
                                it,
                                object : TypeToken<ShortsDetailInfo>() {}.type
                            )
                        }
                    } catch (e: Exception) {
                        null
                    }
                    // Called on whatever listener is set, with null when the payload could not be
                    // parsed.
                    listener.onPlayVideoPreview(
                        detailInfo?.shorts
                    )
                }

                "SDK_UGC_CLICK_VIDEO_EDIT" -> {
                    // The native editor uses this messenger to push its resulting short id back to
                    // the page, which then shows the edit page for that short.
                    val messenger = object : IxmeRioShortformUploaderMessenger {
                        override fun upload(shortId: String) {
                            showEditPageWithShorts(shortId)
                        }
                    }
                    if (listener !is IxmeRioShortformUploadContentWebBridgeListener) {
                        return@post
                    }
                    listener.onOpenVideoEditor(messenger)
                }

                "SDK_UGC_NETWORK_ERROR" -> {
                    // With no payload or an unparsable one, the error falls back to
                    // NETWORK_FAILURE_CODE and an empty message.
                    val errorMessage: ErrorMessage? = try {
                        payload?.let {
                            val gson: Gson = GsonBuilder().serializeNulls().create()
                            gson.fromJson(
                                it,
                                object : TypeToken<ErrorMessage>() {}.type
                            )
                        }
                    } catch (e: Exception) {
                        null
                    }
                    listener.onError(
                        IxmeRioCommonError(
                            errorMessage?.statusCode ?: IxmeRioNetwork.NETWORK_FAILURE_CODE, errorMessage?.message ?: ""
                        )
                    )
                }

                "SDK_UGC_UPLOAD_COMPLETE" -> {
                    listener.onSuccess()
                }
            }
        }

    }

    /**
     * Reads the shared IxmeRioShortformUploader.data, unlike showEditPage, which takes its data
     * as an argument.
     */
    fun initializeEditor() {
        // Sends the same event as showEditPage, so the page handles both alike.
        sendMessage(
            IxmeRioShortformUploaderEvent.SET_SHOW_UGC_EDIT_PAGE,
            IxmeRioShortformUploader.data.toWeb()
        )
    }

    /**
     * containerId is quoted, but config is inserted raw, so it must already be valid JavaScript,
     * such as a JSON object string.
     */
    fun setShortformList(containerId: String, config: String) {
        webView.evaluateJavascript(
            "window.cloud?.ixmerio?.setShortformUgcList('${containerId}', ${config})",
            {})
    }

    /**
     * The command is quoted; the payload is inserted as a JSON object literal.
     */
    fun sendMessage(shortformUploaderOnEventData: IxmeRioShortformUploaderOnEventData) {
        // JSONObject wraps the payload map, and its string form is what goes into the script.
        webView.evaluateJavascript(
            "window.cloud?.ixmerio?.ExternalMessageManager?.send('${shortformUploaderOnEventData.command}', ${JSONObject(shortformUploaderOnEventData.payload)})",
            {})
    }

}
