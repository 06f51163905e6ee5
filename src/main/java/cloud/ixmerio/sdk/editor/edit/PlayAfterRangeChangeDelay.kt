/*
 * Suspends 400 ms, then calls videoPlay(true); cancelling during the wait skips it.
 */
package cloud.ixmerio.sdk.editor.edit

import kotlinx.coroutines.delay

internal suspend fun IxmeRioVideoEditorActivity.playAfterRangeChangeDelay() {
    delay(400)
    videoPlay(true)
}
