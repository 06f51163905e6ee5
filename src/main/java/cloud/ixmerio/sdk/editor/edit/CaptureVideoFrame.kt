package cloud.ixmerio.sdk.editor.edit

import cloud.ixmerio.sdk.common.extension.getFrame

/**
 * Grabs the frame at the start of the video; the last argument of getFrame keeps its default.
 */
internal fun IxmeRioVideoEditorActivity.captureVideoFrame() = videoUri.getFrame(this, 0L)
