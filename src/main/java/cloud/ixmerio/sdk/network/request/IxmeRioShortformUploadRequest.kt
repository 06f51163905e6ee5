package cloud.ixmerio.sdk.network.request

import androidx.annotation.Keep

/**
 * Body of a shortform creation; Gson writes it as the service's JSON.
 */
@Keep
data class IxmeRioShortformUploadRequest(
    val data: IxmeRioShortFormData,
    val status: IxmeRioShortformStatus = IxmeRioShortformStatus.OPENED
)

@Keep
data class IxmeRioShortFormData(
    val type: String,
    val shortformDetail: IxmeRioShortformDetail,
    val cards: List<IxmeRioShortformCard>
)

/**
 * Shortform details; the SDK sends none, so it is written as an empty object.
 */
@Keep
class IxmeRioShortformDetail

@Keep
data class IxmeRioShortformCard(
    val resourceType: String,
    val descriptionPosition: String,
    val mediaId: String?,
    val mediaUrl: String?,
    val clips: List<IxmeRioClip>
)

/**
 * A clip of the card's media, in milliseconds.
 */
@Keep
data class IxmeRioClip(
    val start: Long,
    val end: Long
)

@Keep
enum class IxmeRioShortformStatus {
    OPENED, CLOSED
}
