package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

/**
 * Sealed input for IxmeRioCoverPicker.start, which branches on its local-uri and url subclasses.
 */
@Keep
sealed class IxmeRioCoverPickerBaseData
