/*
 * Enables JavaScript and DOM storage in the constructor, before any page can load, so every
 * instance starts with scripts and web storage on.
 */
package cloud.ixmerio.sdk.common.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** A WebView with JavaScript and DOM storage on. */
@SuppressLint("SetJavaScriptEnabled")
class IxmeRioBaseWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}
