/*
 * Holds the settings that customize the video editor's filter screen: title text, play and pause
 * button drawables, confirm button text and colors, slider background, filter radius and selection
 * drawable. The two size fields use a negative value to mean unset, and the two getters below turn
 * that into a fallback.
 */
package cloud.ixmerio.sdk.editor

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.toPx

@Keep
data class IxmeRioVideoEditorCustomizeFilterData(
    @JvmField var titleTextSize: Float = -1F, // default 18f
    @JvmField @ColorInt var titleTextColor: Int = Color.WHITE,
    @JvmField @StringRes var titleTextRes: Int = R.string.editor_header_headline_filter_ixmerio,

    @JvmField @DrawableRes var playButtonRes: Int = R.drawable.ic_editor_play_24px_ixmerio,
    @JvmField @DrawableRes var playButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,

    @JvmField @DrawableRes var pauseButtonRes: Int = R.drawable.ic_editor_pause_24px_ixmerio,
    @JvmField @DrawableRes var pauseButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,

    @JvmField @StringRes var confirmButtonTextRes: Int = R.string.editor_filter_done_ixmerio,
    @JvmField @ColorInt var confirmButtonTextColor: Int = Color.BLACK,
    @JvmField @DrawableRes var confirmButtonBackgroundRes: Int = R.drawable.selector_editor_done_button_ixmerio,

    @JvmField @DrawableRes var sliderBackgroundRes: Int = R.drawable.rect_32ffffff_40radius_ixmerio,

    @JvmField var filterRadius: Float = -1F, // default 12dp

    @JvmField @DrawableRes var filterSelectorRes: Int = R.drawable.bg_editor_select_filter_ixmerio,
) {
    fun getFilterRadius(): Float {
        // The negated comparison lets zero and NaN through unchanged, not only positive values.
        if (!(filterRadius < 0f)) return filterRadius
        // A negative radius becomes 12 converted by toPx with the context from
        // IxmeRioCommon.atomicContext, or 0f when that context is null.
        return IxmeRioCommon.atomicContext.get()?.let { 12.toPx(it) } ?: 0f
    }

    fun getTitleTextSize(): Float {
        // The default -1F falls through to 18f, while an explicit 0f is returned as is.
        if (!(titleTextSize < 0f)) return titleTextSize
        // This fallback is returned without any toPx conversion, unlike the one in
        // getFilterRadius.
        return 18f
    }
}
