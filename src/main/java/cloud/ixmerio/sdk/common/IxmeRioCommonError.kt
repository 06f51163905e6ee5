package cloud.ixmerio.sdk.common

open class IxmeRioCommonError(
    val code: Int,
    override val message: String,
    cause: Throwable? = null
) : Exception(message, cause) {
    constructor(data: IxmeRioCommonErrorData) : this(data.code, data.message)

    override fun toString(): String = "IxmeRioCommonError(code=$code, message=$message)"
}

enum class IxmeRioCommonErrorData(val code: Int, val message: String) {
    UNSUPPORTED_MEDIA(9001, "Unsupported media"),
    WITHOUT_THUMBNAIL(9002, "No thumbnail could be read from the video"),
    REMOVED_VIDEO(9003, "The video was removed or cannot be read"),
    FAILED_COVER_ENCODING(9004, "Failed to encode the cover image"),
    FAILED_ENCODING(9005, "Failed to encode"),
    FAILED_VIDEO_ENCODING(9006, "Failed to encode the video"),
    NOT_INITIALIZED_CONFIG(9007, "The upload configuration is not initialized"),
}
