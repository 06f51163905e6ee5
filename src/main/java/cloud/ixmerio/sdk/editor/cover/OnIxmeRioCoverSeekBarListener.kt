/*
 * Single-method callback receiving a float progress; as a fun interface, a lambda can implement
 * it.
 */
package cloud.ixmerio.sdk.editor.cover

fun interface OnIxmeRioCoverSeekBarListener {
    fun onProgress(progress: Float)
}
