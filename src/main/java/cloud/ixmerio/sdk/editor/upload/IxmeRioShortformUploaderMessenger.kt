/*
 * One-method interface that takes a short id through upload().
 */
package cloud.ixmerio.sdk.editor.upload

interface IxmeRioShortformUploaderMessenger {
    fun upload(shortId: String)
}
