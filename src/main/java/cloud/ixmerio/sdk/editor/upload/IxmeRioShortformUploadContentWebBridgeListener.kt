package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * Listener for content upload web bridge events.
 *
 * Inherits all common callbacks from the base ([IxmeRioShortformUploaderBaseListener])
 * and adds content-specific callbacks for the video editor and the cover picker.
 *
 * @see IxmeRioShortformUploaderBaseListener
 */
@Keep
interface IxmeRioShortformUploadContentWebBridgeListener: IxmeRioShortformUploaderBaseListener {
    /**
     * Called when the web content requests to open the video editor.
     *
     * @param messenger Messenger passed on to the video editor handler
     */
    fun onOpenVideoEditor(
        messenger:IxmeRioShortformUploaderMessenger
    )

    /**
     * Called when the web content requests to open the cover (thumbnail) picker.
     *
     * @param ixmeRioShortformData The Shortform data for the content, may be null
     */
    fun onOpenCoverPicker(ixmeRioShortformData: IxmeRioShortformData?)
}
