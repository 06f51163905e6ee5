package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

/**
 * Same as the 400 ms variant, but resumes after 100 ms.
 */
internal suspend fun IxmeRioVideoEditorActivity.playVideoAfterRangeSeek100() {
    delay(100)
    videoPlay(true)
}
