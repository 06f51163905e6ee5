/*
 * Reaches the upload and shortform endpoints through IxmeRioNetwork. upload takes the endpoint and
 * session secret that IxmeRioUploadAvailability carries, so checkForUploadAvailability normally
 * comes first. upload and updateThumbnail send multipart bodies and report through the one
 * constructor callback, which init resets to 0.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.network.IxmeRioNetwork.sendMultipart
import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioUploadAvailability
import cloud.ixmerio.sdk.network.response.IxmeRioUploadResult
import java.io.File
import java.net.URLEncoder

interface IxmeRioUploaderService {
    fun init()
    suspend fun checkForUploadAvailability(): IxmeRioUploadAvailability
    suspend fun upload(
        uploadApiEndpoint: String,
        sessionSecret: String,
        videoPath: String,
        thumbnailPath: String,
        width: Int,
        height: Int,
        duration: Long
    ): IxmeRioUploadResult
    suspend fun createShortForm(request: IxmeRioShortformUploadRequest): IxmeRioShortformData
    suspend fun updateThumbnail(accessKey: String?, file: File, shortsId: String): IxmeRioShortformData
}

/**
 * onUploadProgressUpdate gets the percent of an upload's body sent, from the sending thread.
 */
class IxmeRioUploaderServiceImpl(
    private val onUploadProgressUpdate: (Int) -> Unit
) : IxmeRioUploaderService {

    /**
     * Starts a new upload's progress from 0.
     */
    override fun init() {
        onUploadProgressUpdate(0)
    }

    override suspend fun checkForUploadAvailability(): IxmeRioUploadAvailability =
        IxmeRioNetwork.request(IxmeRioNetwork.url("/v1/uploads/availability"), IxmeRioUploadAvailability::class.java)

    /**
     * Posts to the given absolute endpoint rather than through url(), so baseUrl is not checked;
     * the default access key still goes with the request, next to the session secret header.
     */
    override suspend fun upload(
        uploadApiEndpoint: String,
        sessionSecret: String,
        videoPath: String,
        thumbnailPath: String,
        width: Int,
        height: Int,
        duration: Long
    ): IxmeRioUploadResult = IxmeRioNetwork.request(
        uploadApiEndpoint, IxmeRioUploadResult::class.java, "POST",
        headers = mapOf(IxmeRioNetwork.SESSION_SECRET_HEADER to sessionSecret)
    ) {
        // Numbers go as their text. The files are read from the paths only while sending, and a
        // missing file fails in inputStream and surfaces as NETWORK_FAILURE_CODE.
        it.sendMultipart(
            listOf("width" to width, "height" to height, "duration" to duration,
                "video" to File(videoPath), "thumbnail" to File(thumbnailPath)),
            onUploadProgressUpdate
        )
    }

    /**
     * The JSON body is written in one piece, without fixed-length mode or progress reports.
     */
    override suspend fun createShortForm(request: IxmeRioShortformUploadRequest): IxmeRioShortformData =
        IxmeRioNetwork.request(IxmeRioNetwork.url("/v1/shortforms"), IxmeRioShortformData::class.java, "POST",
            headers = mapOf("Content-Type" to "application/json; charset=utf-8")
        ) { connection ->
            connection.outputStream.use { it.write(IxmeRioNetwork.gson.toJson(request).toByteArray()) }
        }

    /**
     * shortsId is URL-encoded so that characters such as '/' stay inside one path segment.
     */
    override suspend fun updateThumbnail(accessKey: String?, file: File, shortsId: String): IxmeRioShortformData =
        IxmeRioNetwork.request(
            IxmeRioNetwork.url("/v1/shortforms/${URLEncoder.encode(shortsId, "UTF-8")}/thumbnail"),
            IxmeRioShortformData::class.java, "POST", accessKey
        ) {
            // Progress here is the percent of the thumbnail body sent.
            it.sendMultipart(listOf("thumbnail" to file), onUploadProgressUpdate)
        }
}
