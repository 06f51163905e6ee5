package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

/**
 * Same as playAfterRangeThumbMoveDelay, but resumes after 100 ms.
 */
internal suspend fun IxmeRioVideoEditorActivity.playAfterRangeThumbReleaseDelay() {
    delay(100)
    videoPlay(true)
}
