package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

/**
 * Listener for the creator web bridge.
 *
 * Inherits all common callbacks from the base:
 * - [IxmeRioShortformUploaderBaseListener.onPlayVideoPreview]
 * - [IxmeRioShortformUploaderBaseListener.onError]
 * - [IxmeRioShortformUploaderBaseListener.onClose]
 * - [IxmeRioShortformUploaderBaseListener.onSuccess]
 *
 * For content-specific callbacks (onOpenVideoEditor, onOpenCoverPicker),
 * use [IxmeRioShortformUploadContentWebBridgeListener].
 *
 * @see IxmeRioShortformUploaderBaseListener
 * @see IxmeRioShortformUploadContentWebBridgeListener
 */
@Keep
interface IxmeRioCreatorWebBridgeListener : IxmeRioShortformUploaderBaseListener
