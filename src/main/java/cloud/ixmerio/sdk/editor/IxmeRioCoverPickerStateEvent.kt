/*
 * Two cover picker state values: video or camera roll.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

@Keep
enum class IxmeRioCoverPickerStateEvent {
    VIDEO,
    CAMERA_ROLL,
}
