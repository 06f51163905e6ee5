/*
 * Suspends 300 ms, calls seekToCurrentPositionVideoProgress, then shows playPosition; cancelling
 * skips both.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View

import kotlinx.coroutines.delay

internal suspend fun IxmeRioVideoEditorActivity.seekToPositionAfterRangeChange() {
    delay(300L)
    seekToCurrentPositionVideoProgress()
    playPosition.visibility = View.VISIBLE
}
