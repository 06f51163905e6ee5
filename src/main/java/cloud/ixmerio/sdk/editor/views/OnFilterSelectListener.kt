/*
 * Single-method callback receiving the selected filter's command string.
 */
package cloud.ixmerio.sdk.editor.views

fun interface OnFilterSelectListener {
    fun onSelect(command: String)
}
