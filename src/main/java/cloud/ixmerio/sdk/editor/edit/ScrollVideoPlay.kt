/*
 * Waits 300 ms, then resumes playback through videoPlay(true).
 */
package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

internal suspend fun IxmeRioVideoEditorActivity.playVideoAfterScroll() {
    delay(300)
    videoPlay(true)
}
