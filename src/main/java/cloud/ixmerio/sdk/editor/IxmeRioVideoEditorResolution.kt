/*
 * Lists editor output resolutions, each holding its size as a Float; editor data defaults to
 * RESOLUTION_720.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

@Keep
enum class IxmeRioVideoEditorResolution(val value: Float) {
    RESOLUTION_360(360f),
    RESOLUTION_480(480f),
    RESOLUTION_720(720f),
    RESOLUTION_960(960f),
    RESOLUTION_1080(1080f),
}
