package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortsConfig(
    val sdk: IxmeRioShortsSdkConfig? = null
)

/**
 * ugcUrl is the address of the upload page.
 */
@Keep
data class IxmeRioShortsSdkConfig(
    val ugcUrl: String? = null
)

/**
 * Where and with which session secret the next upload goes; null when the service gives none.
 */
@Keep
data class IxmeRioUploadAvailability(
    val uploadApiEndpoint: String? = null,
    val sessionSecret: String? = null
)

@Keep
data class IxmeRioUploadResult(
    val videoId: String? = null,
    val thumbnailImageUrl: String? = null
)
