/*
 * Bundles the customization objects for the crop, filter, playback speed, volume and main sections
 * into one value, with each one defaulting to its own newly built instance.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

import kotlin.jvm.JvmField

/**
 * The generated copy() is shallow, so a copy shares these nested mutable objects with the
 * original.
 */
@Keep
data class IxmeRioVideoEditorCustomizeData(
    @JvmField var cropData: IxmeRioVideoEditorCustomizeCropData = IxmeRioVideoEditorCustomizeCropData(),
    @JvmField var filterData: IxmeRioVideoEditorCustomizeFilterData = IxmeRioVideoEditorCustomizeFilterData(),
    @JvmField var playbackSpeedData: IxmeRioVideoEditorCustomizePlaybackSpeedData = IxmeRioVideoEditorCustomizePlaybackSpeedData(),
    @JvmField var volumeData: IxmeRioVideoEditorCustomizeVoluemeData = IxmeRioVideoEditorCustomizeVoluemeData(),
    @JvmField var mainData: IxmeRioVideoEditorCustomizeMainData = IxmeRioVideoEditorCustomizeMainData(),
)
