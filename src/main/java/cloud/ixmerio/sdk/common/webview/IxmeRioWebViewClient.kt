/*
 * An open WebViewClient subclass with no overrides, for others to extend.
 */
package cloud.ixmerio.sdk.common.webview

import android.webkit.WebViewClient

open class IxmeRioWebViewClient : WebViewClient()
