/*
 * Builds request URLs from baseUrl and runs blocking HttpURLConnection exchanges on
 * Dispatchers.IO. request is built on exchange: it decodes a 2xx body with the shared Gson into
 * the given class. exchange opens the connection, sets timeouts and headers, lets an optional send
 * callback write a body, checks the status and then hands the connection to read before
 * disconnecting. sendMultipart is one such send callback, for form bodies with files.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.network.response.IxmeRioShortsConfig
import com.google.gson.Gson
import java.io.File
import java.net.HttpRetryException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * HTTP access to the IxmeRio service. The host app sets baseUrl; requests carry the access key
 * in the X-Access-Key header, and any refusal or failure is thrown as IxmeRioCommonError
 * (the HTTP status as code, or NETWORK_FAILURE_CODE when no answer came).
 */
object IxmeRioNetwork {
    const val ACCESS_KEY_HEADER = "X-Access-Key"
    /**
     * The upload endpoint receives the session secret in this header, as
     * IxmeRioUploaderServiceImpl.upload shows.
     */
    const val SESSION_SECRET_HEADER = "X-Session-Secret"
    const val NETWORK_FAILURE_CODE = 9900

    /**
     * The service's base address, for example "http://host:port".
     */
    @JvmStatic
    var baseUrl: String = ""

    /**
     * Shared for decoding in request and for encoding the shortform body in
     * IxmeRioUploaderServiceImpl.
     */
    internal val gson = Gson()

    suspend fun getSafeShortsConfig(): IxmeRioShortsConfig =
        request(url("/v1/config"), IxmeRioShortsConfig::class.java)

    internal fun url(path: String): String {
        if (baseUrl.isBlank()) throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
        return baseUrl.trimEnd('/') + path
    }

    /**
     * accessKey defaults to IxmeRioCommon.accessKey as read at call time; passing null sends no
     * access key header. Gson returns null for an empty body, which becomes the "Empty answer"
     * error.
     */
    internal suspend fun <T> request(
        url: String,
        type: Class<T>,
        method: String = "GET",
        accessKey: String? = IxmeRioCommon.accessKey,
        headers: Map<String, String> = emptyMap(),
        send: ((HttpURLConnection) -> Unit)? = null
    ): T = exchange(url, method, accessKey, headers, send) { connection ->
        connection.inputStream.reader().use { gson.fromJson(it, type) }
            ?: throw IxmeRioCommonError(NETWORK_FAILURE_CODE, "Empty answer from $url")
    }

    /**
     * read runs inside the inner try, before disconnect, so it must consume the stream there.
     */
    internal suspend fun <T> exchange(
        url: String,
        method: String,
        accessKey: String?,
        headers: Map<String, String>,
        send: ((HttpURLConnection) -> Unit)?,
        read: (HttpURLConnection) -> T
    ): T = withContext(Dispatchers.IO) {
        try {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 60_000
                accessKey?.let { setRequestProperty(ACCESS_KEY_HEADER, it) }
                // Applied after the access key, so a map entry with the same header name replaces
                // it.
                headers.forEach { (name, value) -> setRequestProperty(name, value) }
            }
            try {
                // doOutput is set before the callback writes; reading responseCode afterwards
                // completes the request.
                send?.let {
                    connection.doOutput = true
                    it(connection)
                }
                val code = connection.responseCode
                // For a non-2xx status the error body, if not blank, becomes the message; a 404
                // with an empty body gives "HTTP 404 from <url>".
                if (code !in 200..299) {
                    val message = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    throw IxmeRioCommonError(code, message?.ifBlank { null } ?: "HTTP $code from $url")
                }
                read(connection)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            // CancellationException is rethrown unchanged so coroutine cancellation still
            // propagates.
            throw when (e) {
                is IxmeRioCommonError, is CancellationException -> e
                // A refusal while streaming a body surfaces as HttpRetryException.
                is HttpRetryException -> IxmeRioCommonError(e.responseCode(), e.message ?: "HTTP ${e.responseCode()}")
                else -> IxmeRioCommonError(NETWORK_FAILURE_CODE, "${e.javaClass.simpleName}: ${e.message} ($url)", e)
            }
        }
    }

    /**
     * Writes a multipart/form-data body of text fields and files in chunks, with a fixed length,
     * and reports the percent of its bytes sent each time it changes.
     */
    internal fun HttpURLConnection.sendMultipart(fields: List<Pair<String, Any>>, onProgress: (Int) -> Unit) {
        // nanoTime makes a new boundary for each body.
        val boundary = "IxmeRio${System.nanoTime()}"
        val parts = fields.map { (name, value) ->
            val file = if (value is File) "; filename=\"${value.name}\"\r\nContent-Type: application/octet-stream" else ""
            "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"$file\r\n\r\n".toByteArray() to value
        }
        val tail = "--$boundary--\r\n".toByteArray()
        // Fixed-length mode needs this exact byte count: each part is its head, its body and a
        // CRLF (the 2), plus the tail. Field "width" to 720 counts head + 3 + 2.
        val total = tail.size + parts.sumOf { (head, value) ->
            head.size + 2L + if (value is File) value.length() else value.toString().toByteArray().size.toLong()
        }
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        setFixedLengthStreamingMode(total)
        var sent = 0L
        // Starts at -1 so the first write always reports.
        var reported = -1
        outputStream.use { out ->
            fun put(bytes: ByteArray, length: Int = bytes.size) {
                out.write(bytes, 0, length)
                sent += length
                // Integer percent of the total: 32768 of 65536 bytes gives 50.
                val percent = (sent * 100 / total).toInt()
                if (percent != reported) onProgress(percent.also { reported = it })
            }
            val buffer = ByteArray(64 * 1024)
            parts.forEach { (head, value) ->
                put(head)
                if (value is File) {
                    value.inputStream().use { input ->
                        while (true) put(buffer, input.read(buffer).takeIf { it >= 0 } ?: break)
                    }
                } else {
                    put(value.toString().toByteArray())
                }
                put("\r\n".toByteArray())
            }
            put(tail)
        }
    }
}
