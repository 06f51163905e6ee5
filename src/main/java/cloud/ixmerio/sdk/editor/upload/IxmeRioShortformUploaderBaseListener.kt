package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * Base listener interface for IxmeRio Shortform Uploader web bridge events.
 *
 * Provides common event callbacks shared across different upload flows:
 * - Creator web bridge ([IxmeRioCreatorWebBridgeListener])
 * - Content web view bridge ([IxmeRioShortformUploadContentWebBridgeListener])
 *
 * @see IxmeRioCreatorWebBridgeListener
 * @see IxmeRioShortformUploadContentWebBridgeListener
 */
@Keep
interface IxmeRioShortformUploaderBaseListener {

    /**
     * Called when the web content requests to play a video preview.
     *
     * @param ixmeRioShortformData The Shortform data for the content being previewed, may be null
     */
    fun onPlayVideoPreview(ixmeRioShortformData: IxmeRioShortformData?)

    /**
     * Called when an error occurs during the upload process.
     *
     * @param error The error information
     */
    fun onError(
        error: IxmeRioCommonError
    )

    /**
     * Called when the web content requests to close the screen.
     */
    fun onClose()

    /**
     * Called after the upload process is successfully completed.
     */
    fun onSuccess()

}
