/*
 * Hosts a WebView for the shortform upload flow and relays its bridge callbacks to the handler
 * stored in IxmeRioShortformUploader. On creation it observes the view model's error and base URL
 * LiveData, and each base URL triggers web view setup: the bridge is exposed as a JavaScript
 * interface and the URL is loaded. When the page first becomes visible, the editor is initialized,
 * and an existing shortform is opened if the shared data holds a shortsId. Data and handler come
 * from the uploader's companion fields, so they must be set before start. Back presses go to the
 * web page once it is initialized.
 */
package cloud.ixmerio.sdk.editor.upload

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.common.webview.IxmeRioBaseWebView
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioEditorBaseActivity
import cloud.ixmerio.sdk.editor.extension.appendQueryParameter
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * Activity hosting the shortform upload WebView.
 * Forwards the WebView's bridge events to [IxmeRioShortformUploader.handler].
 */
class IxmeRioShortformUploaderActivity: IxmeRioEditorBaseActivity()  {

    companion object {

        fun intent(context: Context): Intent {
            return Intent(context, IxmeRioShortformUploaderActivity::class.java)
        }
    }

    /**
     * Lazy lookup caches its result, so the first access must come after setContentView in
     * onCreate.
     */
    private val contentWebView: IxmeRioBaseWebView by lazy { findViewById(R.id.shortformUploadContentWebView) }
    private val viewModel: IxmeRioShortformUploaderViewModel by lazy { IxmeRioShortformUploaderViewModel(lifecycle) }

    private val bridgeInterface: IxmeRioShortformUploaderWebInterface by lazy {
        IxmeRioShortformUploaderWebInterface(
            contentWebView,
            object : IxmeRioShortformUploadContentWebBridgeListener {
                override fun onOpenVideoEditor(messenger: IxmeRioShortformUploaderMessenger) {
                    IxmeRioShortformUploader.handler.onOpenVideoEditor(this@IxmeRioShortformUploaderActivity, messenger)
                }

                override fun onOpenCoverPicker(ixmeRioShortformData: IxmeRioShortformData?) {
                    // Null shortform data is dropped and the handler is not called;
                    // onPlayVideoPreview below does the same.
                    ixmeRioShortformData?.let {
                        IxmeRioShortformUploader.handler.onOpenCoverPicker(this@IxmeRioShortformUploaderActivity, it)
                    }
                }

                override fun onPlayVideoPreview(ixmeRioShortformData: IxmeRioShortformData?) {
                    ixmeRioShortformData?.let {
                        IxmeRioShortformUploader.handler.onPlayPreview(this@IxmeRioShortformUploaderActivity, it)
                    }
                }

                override fun onError(error: IxmeRioCommonError) {
                    IxmeRioShortformUploader.handler.onError(this@IxmeRioShortformUploaderActivity, error)
                }

                // Closing only finishes the activity and does not notify the handler.
                override fun onClose() {
                    finish()
                }

                override fun onSuccess() {
                    IxmeRioShortformUploader.handler.onSuccess(this@IxmeRioShortformUploaderActivity)
                }

            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shortform_upload_ixmerio)

        // Only IxmeRioCommonError values reach the handler; any other error is only logged.
        viewModel.error.observe(this) {
            (it as? IxmeRioCommonError)?.let {
                IxmeRioShortformUploader.handler.onError(
                    this@IxmeRioShortformUploaderActivity,
                    it
                )
            }
                ?: run {
                    it.toString().errorIxmeRioLog()
                }

        }
        // Web view setup runs once per emitted base URL.
        viewModel.baseUrl.observe(this) {
            initWebView(it)
        }

    }

    @SuppressLint("JavascriptInterface", "WebViewApiAvailability")
    private fun initWebView(baseUrl: String) {
        // Each bridge event's command and payload are forwarded to the handler; null values are
        // skipped.
        bridgeInterface.onEventLiveData.observeForever{
            if(it == null) return@observeForever

            val command = it.command
            val payload = it.payload
            IxmeRioShortformUploader.handler.onEvent(this@IxmeRioShortformUploaderActivity, command, payload)
        }
        contentWebView.apply {
            this.webViewClient = object : IxmeRioWebViewClient() {
                override fun onPageCommitVisible(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Initialization runs only while the bridge reports the page as uninitialized,
                    // so later commits of the page do not initialize the editor again.
                    if(this@IxmeRioShortformUploaderActivity.bridgeInterface.pageInitializedFlow.value.not()) {
                        //init Editor
                        val shortsId = IxmeRioShortformUploader.data.shortsId
                        // initializeEditor must run before showEditPageWithShorts so that the edit
                        // page opens in a ready editor; without a shortsId the editor starts
                        // empty.
                        if(shortsId != null) {
                            this@IxmeRioShortformUploaderActivity.bridgeInterface.initializeEditor()
                            //open page
                            this@IxmeRioShortformUploaderActivity.bridgeInterface.showEditPageWithShorts(shortsId)
                        } else {
                            bridgeInterface.initializeEditor()
                        }
                    }
                }
            }
            // Removing the name first keeps a single bridge object registered under it when setup
            // runs again.
            removeJavascriptInterface("IxmeRioBridgeInterface")
            addJavascriptInterface(bridgeInterface, "IxmeRioBridgeInterface")
            // The final URL is the base URL plus query parameters that the appendQueryParameter
            // extension builds from the ui setting.
            val url = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter(this@IxmeRioShortformUploaderActivity, IxmeRioShortformUploader.data.ui)
                .toString()
            // The page loads only while the web view is attached to a parent view.
            if(parent!= null)
                loadUrl(url)

        }
    }

    override fun onBackPressed() {
        // The web page handles back only when the device is online and the page is initialized;
        // otherwise the default back behavior applies.
        if(IxmeRioNetworkChecker.isConnect(this) && bridgeInterface.pageInitializedFlow.value) {
            bridgeInterface.onClickSystemBackButton()
        } else {
            super.onBackPressed()
        }
    }
}
