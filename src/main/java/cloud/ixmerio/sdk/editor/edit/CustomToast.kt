package cloud.ixmerio.sdk.editor.edit

import android.widget.Toast

/**
 * One toast reused for the editor's alerts: setText, then show; dismiss hides it.
 */
internal fun createCustomToast(activity: IxmeRioVideoEditorActivity): Toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT)

internal fun Toast.dismiss() = cancel()
