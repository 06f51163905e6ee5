/*
 * Gson parses cover-change and video-play payloads into this, and the listener then receives only
 * its shorts field, or null when parsing fails.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
internal data class ShortsDetailInfo(
    val shorts: IxmeRioShortformData
) :
    IxmeRioShortformUploaderBaseMessage()
