/*
 * Message for SET_SHOW_UGC_EDIT_PAGE_WITH_SHORTS that nests a ShortsId under shorts.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

@Keep
internal data class ShortsInfo(
    val shorts: ShortsId
) : IxmeRioShortformUploaderBaseMessage()
