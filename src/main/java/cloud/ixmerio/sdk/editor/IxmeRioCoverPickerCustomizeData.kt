/*
 * Holds the cover picker's look: string, color and drawable resources with defaults, plus sizes
 * where a negative value means unset. The getters resolve unset sizes by turning fixed counts into
 * pixels with toPx and the context in IxmeRioCommon.atomicContext, or return 0f when that holds
 * none. An instance is stored in IxmeRioCoverPicker.customizeData through setCustomize.
 */
package cloud.ixmerio.sdk.editor

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.toPx
import kotlin.jvm.JvmField

@Keep
data class IxmeRioCoverPickerCustomizeData (
    @JvmField
    var videoPlayerRadius : Float = -1f,
    @JvmField
    var titleTextSize : Float = -1f,
    @JvmField
    @StringRes
    var titleTextRes: Int = R.string.editor_title_cover_picker_ixmerio,
    @JvmField
    @ColorInt
    var titleTextColor: Int = Color.WHITE,
    @JvmField
    @DrawableRes
    var backButtonRes: Int = R.drawable.ic_editor_cancel_ixmerio,
    @JvmField
    @DrawableRes
    var backButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,


    @JvmField
    @StringRes
    var confirmButtonTextRes: Int = R.string.editor_cover_picker_done_ixmerio,

    @JvmField
    @ColorInt
    var confirmButtonTextColor: Int = Color.parseColor("#333333"),
    @JvmField
    @DrawableRes
    var confirmButtonBackgroundRes: Int = R.drawable.rect_ffffff_40radius_ixmerio,

    @JvmField
    @StringRes
    var cameraRollButtonTextRes: Int = R.string.editor_button_add_camera_roll_ixmerio,

    @JvmField
    @ColorInt
    var cameraRollButtonTextColor: Int = Color.parseColor("#333333"),
    @JvmField
    @DrawableRes
    var cameraRollButtonBackgroundRes: Int = R.drawable.selector_editor_upload_button_ixmerio,

    @JvmField
    @ColorInt
    var cropColor: Int = Color.WHITE,


    @JvmField
    val sliderRadius: Float = -1f,
    @JvmField
    @ColorInt
    val sliderThumbColor: Int = Color.WHITE,
    @JvmField
    val sliderThumbRadius: Float = -1f,
) {
    // Negative values fall back to the defaults below
    fun getVideoPlayerRadius(): Float {
        // Only negative values fall back. The default -1 gives 20.toPx(context), while 0f is
        // returned unchanged.
        return if (videoPlayerRadius < 0) {
            IxmeRioCommon.atomicContext.get()?.run {
                20.toPx(this)
            } ?: 0f
        } else videoPlayerRadius
    }

    fun getTitleTextSize(): Float {
        // Unlike the radii, the fallback of 18f is returned as is, with no toPx conversion.
        return if (titleTextSize < 0) {
            18f
        } else titleTextSize
    }

    fun getSliderRadius(): Float {
        return if (sliderRadius < 0) {
            IxmeRioCommon.atomicContext.get()?.run {
                8.toPx(this)
            } ?: 0f
        } else sliderRadius
    }

    fun getSliderThumbRadius(): Float {
        return if (sliderThumbRadius < 0) {
            IxmeRioCommon.atomicContext.get()?.run {
                4.toPx(this)
            } ?: 0f
        } else sliderThumbRadius
    }
}
