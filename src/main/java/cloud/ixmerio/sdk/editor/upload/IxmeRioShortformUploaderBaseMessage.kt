package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

import cloud.ixmerio.sdk.editor.extension.toMap

import com.google.gson.Gson

/**
 * Base message class for IxmeRio Shortform Uploader communication.
 * Used for serializing data with Gson.
 *
 * @see toMap
 * @see toJson
 */
@Keep
abstract class IxmeRioShortformUploaderBaseMessage {

    /**
     * Converts the message to a Map representation.
     *
     * @return Map representation of the message
     */
    fun toMap(): Map<String, Any> = Gson().toJson(this).toMap()

    /**
     * Converts the message to a JSON string.
     *
     * @return JSON string representation of the message
     */
    fun toJson(): String? = Gson().toJson(this)
}
