package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

/**
 * Message class for error information.
 *
 * @property statusCode The status code associated with the error
 * @property message The error message description
 */
@Keep
data class ErrorMessage(
    val statusCode: Int?,
    val message: String?,
): IxmeRioShortformUploaderBaseMessage()
