/*
 * After a 300 ms pause, re-enables the range seek bar, the edit buttons and the crop view, then
 * hides the encoding progress view.
 */
package cloud.ixmerio.sdk.editor.edit

import android.view.View

import kotlinx.coroutines.delay

internal suspend fun IxmeRioVideoEditorActivity.enableEditControlsAfterDelay() {
    delay(300L)
    rangeSeekbarContainer.isEnabled = true
    // The seek bar is nullable and is skipped when absent.
    rangeSeekBar?.isEnabled = true
    encodingButton.isEnabled = true
    playbackRateButton.isEnabled = true
    volumeButton.isEnabled = true
    cropButton.isEnabled = true
    filterButton.isEnabled = true
    cropVideoView.setCropViewEnabled(true)
    encodingProgressView.visibility = View.INVISIBLE
}
