package cloud.ixmerio.sdk.editor.cover

interface OnIxmeRioCoverSeekBarListener {
    fun onProgress(progress: Float)
}
