/*
 * Fetches the filter list from /v1/filters, sending the given access key, or none when it is null.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.network.response.IxmeRioShortformFilters

class IxmeRioShortformServiceImpl {
    suspend fun filters(accessKey: String?): IxmeRioShortformFilters =
        IxmeRioNetwork.request(IxmeRioNetwork.url("/v1/filters"), IxmeRioShortformFilters::class.java, accessKey = accessKey)
}
