package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

/**
 * A simple message class that carries no data.
 */
@Keep
class EmptyMessage: IxmeRioShortformUploaderBaseMessage()
