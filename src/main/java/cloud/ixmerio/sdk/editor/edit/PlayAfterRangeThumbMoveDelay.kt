/*
 * Waits 400 ms, then resumes playback; cancelling the coroutine during the wait skips playback.
 */
package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

internal suspend fun IxmeRioVideoEditorActivity.playAfterRangeThumbMoveDelay() {
    delay(400)
    videoPlay(true)
}
