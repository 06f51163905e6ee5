/*
 * Lists three output quality levels for the editor; editor data defaults to NORMAL.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

@Keep
enum class IxmeRioVideoEditorVideoQuality {
    NORMAL,

    HIGH,

    MAX
}
