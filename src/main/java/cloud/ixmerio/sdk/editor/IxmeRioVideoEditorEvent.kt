package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

@Keep
enum class IxmeRioVideoEditorEvent {

    /**
     * Editor close button clicked
     */
    VIDEO_EDITOR_CLICK_CLOSE,

    /**
     * Editor confirm button clicked
     */
    VIDEO_EDITOR_CLICK_CONFIRM,

    /**
     * editor volume button clicked
     */
    VIDEO_EDITOR_CLICK_VOLUME,

    /**
     * editor volume cancel button clicked
     */
    VIDEO_EDITOR_CLICK_VOLUME_CANCEL,

    /**
     * editor volume confirm button clicked
     */
    VIDEO_EDITOR_CLICK_VOLUME_CONFIRM,

    /**
     * editor cropping button clicked
     */
    VIDEO_EDITOR_CLICK_CROP,

    /**
     * editor cropping cancel button clicked
     */
    VIDEO_EDITOR_CLICK_CROP_CANCEL,

    /**
     * editor cropping confirm button clicked
     */
    VIDEO_EDITOR_CLICK_CROP_CONFIRM,

    /**
     * editor playback speed button clicked
     */
    VIDEO_EDITOR_CLICK_PLAYBACK_SPEED,

    /**
     * editor playback speed cancel button clicked
     */
    VIDEO_EDITOR_CLICK_PLAYBACK_SPEED_CANCEL,

    /**
     * editor playback speed confirm button clicked
     */
    VIDEO_EDITOR_CLICK_PLAYBACK_SPEED_CONFIRM,

    /**
     * editor filter button clicked
     */
    VIDEO_EDITOR_CLICK_FILTER,

    /**
     * editor filter cancel button clicked
     */
    VIDEO_EDITOR_CLICK_FILTER_CANCEL,

    /**
     * editor filter confirm button clicked
     */
    VIDEO_EDITOR_CLICK_FILTER_CONFIRM,
}
