package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

/**
 * Built by toWeb(). It has the same defaults as IxmeRioShortformUploaderData, without ui.
 */
@Keep
data class IxmeRioShortformUploaderDataToWeb(
    val shortsId: String? = null,
    val tags: List<String> = emptyList(),
    val products : List<IxmeRioShortformUploaderProductData> = emptyList()
) : IxmeRioShortformUploaderBaseMessage()
