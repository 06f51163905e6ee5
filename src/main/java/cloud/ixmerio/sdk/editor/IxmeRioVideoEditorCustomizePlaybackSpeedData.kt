/*
 * Bundles the colors, string and drawable resource ids and the title text size that style an
 * editor screen's title, play and pause controls, confirm button and slider. Each value is a
 * public mutable field with a default, so a caller can take the defaults and change only some of
 * them. The title size is the one value that callers should read through getTitleTextSize rather
 * than directly.
 */
package cloud.ixmerio.sdk.editor

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes

/**
 * Keep stops code shrinking from removing or renaming the class, and JvmField lets Java callers
 * set the fields directly.
 */
@Keep
data class IxmeRioVideoEditorCustomizePlaybackSpeedData (
    @JvmField var titleTextSize: Float = -1F,
    @ColorInt @JvmField var titleTextColor: Int = Color.WHITE,
    @StringRes @JvmField var titleTextRes: Int = R.string.editor_header_headline_playback_ixmerio,
    @DrawableRes @JvmField var playButtonRes: Int = R.drawable.ic_editor_play_24px_ixmerio,
    @DrawableRes @JvmField var playButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
    @DrawableRes @JvmField var pauseButtonRes: Int = R.drawable.ic_editor_pause_24px_ixmerio,
    @DrawableRes @JvmField var pauseButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
    @StringRes @JvmField var confirmButtonTextRes: Int = R.string.editor_filter_done_ixmerio,
    @ColorInt @JvmField var confirmButtonTextColor: Int = Color.BLACK,
    @DrawableRes @JvmField var confirmButtonBackgroundRes: Int = R.drawable.selector_editor_done_button_ixmerio,
    @DrawableRes @JvmField var sliderBackgroundRes: Int = R.drawable.rect_32ffffff_40radius_ixmerio,

    ) {

    // A negative size means unset; fall back to 18.
    fun getTitleTextSize(): Float {
        // With the default -1F this returns 18F. A size of 0F is returned unchanged because the
        // test is strictly below zero, and 14F is returned as 14F.
        return if (titleTextSize < 0F) 18F
        else titleTextSize
    }
}
