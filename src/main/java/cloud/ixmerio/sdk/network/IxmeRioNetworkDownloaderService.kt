package cloud.ixmerio.sdk.network

import android.net.Uri
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import java.io.File
import java.io.IOException

interface IxmeRioNetworkDownloaderService {
    suspend fun download(url: String): File
}

/**
 * Saves the file in the SDK's cache directory under the URL's last path segment, where the cover
 * picker looks first. Served files are public, so no access key goes with the request.
 */
class IxmeRioNetworkDownloaderServiceImpl : IxmeRioNetworkDownloaderService {
    override suspend fun download(url: String): File {
        val context = IxmeRioCommon.atomicContext.get()
            ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
        val file = File(IxmeRioCommon.getCacheDirectory(context),
            Uri.parse(url).lastPathSegment ?: System.currentTimeMillis().toString())
        val partial = File(file.path + ".part")
        return IxmeRioNetwork.exchange(url, "GET", null, emptyMap(), null) { connection ->
            try {
                connection.inputStream.use { input -> partial.outputStream().use { input.copyTo(it) } }
                if (!partial.renameTo(file)) throw IOException("Cannot save $file")
                file
            } finally {
                partial.delete()
            }
        }
    }
}
