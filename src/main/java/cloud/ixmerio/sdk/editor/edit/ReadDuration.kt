package cloud.ixmerio.sdk.editor.edit

import android.net.Uri

import cloud.ixmerio.sdk.common.extension.getDuration

/**
 * The clip's duration in ms.
 */
internal fun readDuration(uri: Uri, activity: IxmeRioVideoEditorActivity): Long = uri.getDuration(activity)
