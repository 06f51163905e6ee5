/*
 * Holds the id of the short whose edit page the page is asked to show.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

@Keep
internal data class ShortsId(
    var id: String? = null
)
