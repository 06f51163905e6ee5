/*
 * Runs the upload, shortform and download services against an IxmeRioServiceStub that accepts only
 * the access key "key". setUp points IxmeRioNetwork at the stub's port and sets the access key and
 * context. The downloader needs that context: without it, it throws NOT_INITIALIZED_CONFIG. One
 * test uploads random bytes and then creates a shortform. It downloads the video and poster from
 * the URLs that come back, and checks the bytes and the progress reports. The other test expects a
 * wrong key to come back as an IxmeRioCommonError with code 401.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.request.*
import cloud.ixmerio.stub.service.IxmeRioServiceStub
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkClientTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own stub, which tearDown
     * stops.
     */
    private val stub = IxmeRioServiceStub.start(0, "key", null)

    @Before
    fun setUp() {
        IxmeRioNetwork.baseUrl = "http://127.0.0.1:${stub.port()}"
        IxmeRioCommon.accessKey = "key"
        IxmeRioCommon.atomicContext.set(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun uploadAndCreateShortformPointAtTheStoredFiles() = runBlocking {
        // Downloads are saved in the cache directory itself, so keeping the inputs in "in" keeps
        // them from being overwritten.
        val dir = File(IxmeRioCommon.getCacheDirectory(RuntimeEnvironment.getApplication()), "in").apply { mkdirs() }
        // Random content makes the byte comparison after download meaningful.
        val video = File(dir, "clip.mp4").apply { writeBytes(Random.nextBytes(500_000)) }
        val cover = File(dir, "cover.jpg").apply { writeBytes(Random.nextBytes(3_000)) }
        val progress = mutableListOf<Int>()
        val service = IxmeRioUploaderServiceImpl { progress += it }
        val check = service.checkForUploadAvailability()
        val uploaded = service.upload(check.uploadApiEndpoint!!, check.sessionSecret!!, video.path, cover.path, 720, 1280, 3000)
        val card = IxmeRioShortformCard("VIDEO", "media", uploaded.videoId, uploaded.thumbnailImageUrl, listOf(IxmeRioClip(0, 3000)))
        val shortform = service.createShortForm(
            IxmeRioShortformUploadRequest(IxmeRioShortFormData("CARD", IxmeRioShortformDetail(), listOf(card))))
        // single() fails unless the service returned exactly one card.
        val normal = shortform.cards!!.single().toNormal()
        val downloader = IxmeRioNetworkDownloaderServiceImpl()
        assertArrayEquals(video.readBytes(), downloader.download(normal.originVideoUrl!!).readBytes())
        assertArrayEquals(cover.readBytes(), downloader.download(normal.poster!!).readBytes())
        // Equality with the sorted copy means progress never went down. It must also have reported
        // more than three times and ended at 100.
        assertTrue(progress.size > 3 && progress == progress.sorted() && progress.last() == 100)
    }

    @Test
    fun refusedAccessKeyReachesTheCallerAsCommonError() = runBlocking {
        val error = try {
            // "other" is not the "key" the stub was started with, so the call must be refused.
            IxmeRioShortformServiceImpl().filters("other")
            null
        } catch (e: IxmeRioCommonError) {
            e
        }
        // If nothing was thrown, error is null and this check fails.
        assertEquals(401, error?.code)
        val thumbnail = try {
            IxmeRioUploaderServiceImpl {}.updateThumbnail("other", File.createTempFile("cover", ".jpg"), "s1")
            null
        } catch (e: IxmeRioCommonError) {
            e
        }
        assertEquals(401, thumbnail?.code)
    }
}
