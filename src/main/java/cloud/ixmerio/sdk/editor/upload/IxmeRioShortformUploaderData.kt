/*
 * Bundles an optional shorts id, UI flags, tags and products, all defaulted; toWeb() copies
 * everything except ui.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformUploaderData(
    val shortsId: String? = null,
    val ui: IxmeRioShortformUploaderUiData = IxmeRioShortformUploaderUiData(),
    val tags: List<String> = emptyList(),
    val products : List<IxmeRioShortformUploaderProductData> = emptyList()
)
