package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

/**
 * A shortform as the service answers it and as the upload page's payloads carry it.
 * Every field defaults to null, so Gson builds it through the no-argument constructor.
 */
@Keep
data class IxmeRioShortformData(
    val shortsId: String? = null,
    val cards: List<IxmeRioShortformCardData>? = null
)

@Keep
data class IxmeRioShortformCardData(
    val resourceType: String? = null,
    val mediaId: String? = null,
    val originVideoUrl: String? = null,
    val poster: String? = null
) {
    /**
     * The card's video and poster addresses.
     */
    fun toNormal(): IxmeRioShortformNormalCard = IxmeRioShortformNormalCard(originVideoUrl, poster)
}

@Keep
data class IxmeRioShortformNormalCard(
    val originVideoUrl: String?,
    val poster: String?
)
