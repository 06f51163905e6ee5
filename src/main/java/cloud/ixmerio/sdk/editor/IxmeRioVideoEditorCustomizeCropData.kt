/*
 * Holds the look of a crop editor as public mutable fields: title text size, colour and string,
 * play and pause icons with their backgrounds, confirm button text, colour and background, and
 * crop colour. Each field defaults to a resource or colour constant, and only the title size is
 * read through a method.
 */
package cloud.ixmerio.sdk.editor

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes

import kotlin.jvm.JvmField

@Keep
data class IxmeRioVideoEditorCustomizeCropData(
    @JvmField var titleTextSize: Float = -1f,
    @JvmField @ColorInt var titleTextColor: Int = Color.WHITE,
    @JvmField @StringRes var titleTextRes: Int = R.string.editor_header_headline_crop_ixmerio,

    @JvmField @DrawableRes var playButtonRes: Int = R.drawable.ic_editor_play_24px_ixmerio,
    @JvmField @DrawableRes var playButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,

    @JvmField @DrawableRes var pauseButtonRes: Int = R.drawable.ic_editor_pause_24px_ixmerio,
    @JvmField @DrawableRes var pauseButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,

    @JvmField @StringRes var confirmButtonTextRes: Int = R.string.editor_filter_done_ixmerio,
    @JvmField @ColorInt var confirmButtonTextColor: Int = Color.BLACK,
    @JvmField @DrawableRes var confirmButtonBackgroundRes: Int = R.drawable.selector_editor_done_button_ixmerio,
    @JvmField @ColorInt var cropColor: Int = Color.WHITE,
) {
    // A negative size means no size was set; fall back to 18.
    fun getTitleTextSize(): Float {
        if (titleTextSize < 0) {
            return 18f
        }
        return titleTextSize
    }
}
