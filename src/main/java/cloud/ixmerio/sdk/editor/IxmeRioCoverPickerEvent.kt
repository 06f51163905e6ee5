/*
 * Lists the three cover picker clicks: camera roll, close and confirm.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

@Keep
enum class IxmeRioCoverPickerEvent {
    COVER_PICKER_CLICK_CAMERA_ROLL,
    COVER_PICKER_CLICK_CLOSE,
    COVER_PICKER_CLICK_CONFIRM,
}
