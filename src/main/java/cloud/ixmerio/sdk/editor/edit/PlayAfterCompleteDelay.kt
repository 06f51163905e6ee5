/*
 * Suspends 300 ms, then calls videoPlay(true), unless the coroutine is cancelled first.
 */
package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

internal suspend fun IxmeRioVideoEditorActivity.playAfterCompleteDelay() {
    delay(300)
    videoPlay(true)
}
