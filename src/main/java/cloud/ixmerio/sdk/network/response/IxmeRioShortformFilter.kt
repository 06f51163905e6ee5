package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformFilters(
    val results: List<IxmeRioShortformFilter>? = null
)

/**
 * A filter of the service; for CGE, content is the CGE rule text.
 */
@Keep
data class IxmeRioShortformFilter(
    val type: IxmeRioShortformFilterType? = null,
    val title: String? = null,
    val content: String? = null
)

@Keep
enum class IxmeRioShortformFilterType {
    CGE
}
