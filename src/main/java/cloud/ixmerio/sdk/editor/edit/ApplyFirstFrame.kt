/*
 * Sets up the editor's action buttons from the editor data, choosing their container by how many
 * are enabled and by the current state. Only when a frame is given does it hand the filter panel
 * callbacks into the view model and the crop video view.
 */
package cloud.ixmerio.sdk.editor.edit

import android.graphics.Bitmap
import android.view.View
import android.widget.SeekBar
import androidx.core.view.isVisible

import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor

/**
 * Shows the action buttons the editor data asks for, then fills the filter panel with the first frame
 * and the service's filters; choosing a filter or an intensity applies it to the player.
 */
internal suspend fun applyFirstFrame(activity: IxmeRioVideoEditorActivity, bitmap: Bitmap?): Unit = with(activity) {
    val used = IxmeRioVideoEditor.data.visibleActionButton
    val shown = listOf(used.isUsedPlaybackSpeedButton, used.isUsedVolumeButton, used.isUsedCropButton, used.isUsedFilterButton)
    buttonTotalCount = shown.count { it }
    val isTrim = viewModel.state.value == IxmeRioVideoEditorState.TRIM
    // Two or more enabled buttons use the multi container, zero or one the single one, and outside
    // TRIM both stay hidden. E.g. speed and filter alone give a count of 2.
    buttonMultiContainer.visibility = if (buttonTotalCount > 1 && isTrim) View.VISIBLE else View.GONE
    buttonSingleContainer.visibility = if (buttonTotalCount <= 1 && isTrim) View.VISIBLE else View.GONE
    // Buttons and flags are matched by index, so both lists must keep the same order.
    listOf(playbackRateButton, volumeButton, cropButton, filterButton).forEachIndexed { i, button -> button.isVisible = shown[i] }
    setButtonResource()
    setButtonClickListener()

    bitmap ?: return@with
    filterSelectView.initialize(
        bitmap,
        IxmeRioVideoEditor.getFilters(),
        viewModel.selectedFilterLiveData,
        { cropVideoView.setFilterWithConfig(viewModel.selectFilter(it)) },
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is divided by 100, e.g. 75 gives 0.75.
                cropVideoView.setFilterIntensity(viewModel.selectIntensity(progress / 100f))
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        },
        { if (cropVideoView.isPlaying) videoPause() else videoPlay() },
        {
            IxmeRioVideoEditor.handler.onEvent(this, "VIDEO_EDITOR_CLICK_FILTER_CONFIRM")
            viewModel.setState(IxmeRioVideoEditorState.TRIM)
        }
    )
    filterSelectView.changeProgress(viewModel.selectedIntensity)
}
