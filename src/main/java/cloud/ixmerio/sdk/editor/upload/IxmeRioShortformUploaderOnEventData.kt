/*
 * Pairs an event command with its payload; neither field has a default.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformUploaderOnEventData(
    val command: String,
    val payload: Map<String, Any>
)
