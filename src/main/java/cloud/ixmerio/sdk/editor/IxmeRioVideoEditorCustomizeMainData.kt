/*
 * Holds the look of the video editor's main screen: header text, close, back and confirm buttons,
 * playback controls, and trim colors, each as a mutable JVM field with a default resource, color
 * or size. Callers adjust fields directly; the two size fields use negative values to mean
 * "unset", and their getters turn that into a default.
 */
package cloud.ixmerio.sdk.editor

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.toPx

/**
 * Keep stops code shrinking from removing or renaming this class and its fields, so they stay
 * reachable by their declared names.
 */
@Keep
data class IxmeRioVideoEditorCustomizeMainData (
    @JvmField var videoPlayerRadius: Float = -1f,
    @JvmField var titleTextSize: Float = -1f,
    @JvmField @ColorInt var titleTextColor: Int = Color.WHITE,
    @JvmField @StringRes var titleTextRes: Int = R.string.editor_header_headline_edit_ixmerio,
    @JvmField @DrawableRes var closeButtonRes: Int = R.drawable.ic_editor_cancel_ixmerio,
    @JvmField @DrawableRes var closeButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
    @JvmField @DrawableRes var backButtonRes: Int = R.drawable.ic_editor_back_ixmerio,
    @JvmField @DrawableRes var backButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,
    @JvmField @StringRes var confirmButtonTextRes: Int = R.string.editor_next_ixmerio,
    @JvmField @ColorInt var confirmButtonTextColor: Int = Color.WHITE,
    @JvmField @DrawableRes var confirmButtonBackgroundRes: Int = R.drawable.rect_96000000_40radius_ixmerio,

    @JvmField @DrawableRes var playButtonRes: Int = R.drawable.ic_editor_video_play_ixmerio,
    @JvmField @DrawableRes var pauseButtonRes: Int = R.drawable.ic_editor_video_pause_ixmerio,
    @JvmField @DrawableRes var videoPlaybackSpeedButtonRes: Int = R.drawable.selector_editor_playback_rate_button_ixmerio,
    @JvmField @DrawableRes var videoPlaybackSpeedButtonBackgroundRes: Int = R.drawable.selector_editor_common_button_background_ixmerio,
    @JvmField @DrawableRes var videoVolumeButtonRes: Int = R.drawable.selector_editor_sound_on_button_ixmerio,
    @JvmField @DrawableRes var videoVolumeButtonBackgroundRes: Int = R.drawable.selector_editor_common_button_background_ixmerio,
    @JvmField @DrawableRes var videoCropButtonRes: Int = R.drawable.selector_editor_crop_button_ixmerio,
    @JvmField @DrawableRes var videoCropButtonBackgroundRes: Int = R.drawable.selector_editor_common_button_background_ixmerio,
    @JvmField @DrawableRes var videoFilterButtonRes: Int = R.drawable.selector_editor_filter_button_ixmerio,
    @JvmField @DrawableRes var videoFilterButtonBackgroundRes: Int = R.drawable.selector_editor_common_button_background_ixmerio,

    @JvmField @ColorInt var trimColor: Int = Color.WHITE,
    @JvmField @ColorInt var trimHandleColor: Int = Color.BLACK,
    ) {
    // A negative radius falls back to 24dp, or 0 when no context is available.
    fun getVideoPlayerRadius(): Float {
        // Only values below zero fall back, so an explicit 0f keeps square corners and is returned
        // unchanged.
        return if(videoPlayerRadius < 0f) {
            // The shared context is read on every call, so the same unset field can yield 0f
            // before that reference is filled and the converted 24 afterwards.
            IxmeRioCommon.atomicContext.get()?.let { context: Context ->
                24.toPx(context)
            } ?: 0f
        } else {
            videoPlayerRadius
        }
    }

    fun getTitleTextSize(): Float {
        // With the default -1f this returns 18f, while a set value such as 0f or 20f is returned
        // as is.
        return if(titleTextSize < 0f) {
            18f
        } else {
            titleTextSize
        }
    }
}
