/*
 * Product reference with four nullable identifiers, each defaulting to null, so any may be
 * omitted.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformUploaderProductData(
    val productId: String? = null,
    val customerProductId: String? = null,
    val sku: String? = null,
    val url: String? = null,
)
