package cloud.ixmerio.sdk.editor.edit

/**
 * The video editor's open panel; TRIM is the main screen.
 */
enum class IxmeRioVideoEditorState {
    TRIM, CROP, VOLUME, FILTER, SPEED
}
