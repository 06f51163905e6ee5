/*
 * After 300 ms, seeks to the current position, then shows the play position view.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun IxmeRioVideoEditorActivity.seekToCurrentPositionAfterDelay() {
    delay(300)
    seekToCurrentPositionVideoProgress()
    playPosition.visibility = View.VISIBLE
}
