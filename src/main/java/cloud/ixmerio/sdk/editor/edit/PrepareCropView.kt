/*
 * Pushes the selected filter, intensity, playback rate and volume into the crop view, pauses, and
 * schedules videoPlay(true) 100 ms later.
 */
package cloud.ixmerio.sdk.editor.edit

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun IxmeRioVideoEditorActivity.prepareCropView() {
    cropVideoView.setFilterWithConfig(viewModel.selectedFilter)
    cropVideoView.setFilterIntensity(viewModel.selectedIntensity)
    cropVideoView.setPlaybackRate(currentPlaybackRate)
    videoPause(true)
    cropVideoView.setVolume(volumeRate)
    // Drops any pending delayed play so this call's job replaces it.
    delayPlayJob?.cancel()
    delayPlayJob = lifecycleScope.launch {
        delay(100L)
        videoPlay(true)
    }
}
