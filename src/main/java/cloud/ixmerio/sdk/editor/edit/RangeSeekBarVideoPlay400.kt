package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

/**
 * Resumes playback 400 ms later; cancelling during the wait skips playback.
 */
internal suspend fun IxmeRioVideoEditorActivity.playVideoAfterRangeSeek400() {
    delay(400)
    videoPlay(true)
}
