package cloud.ixmerio.sdk.common

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Settings the host app sets before it opens any screen of the SDK.
 */
object IxmeRioCommon {
    /** The app Context; the customize data classes read it for their dp defaults. */
    @JvmField val atomicContext = AtomicReference<Context?>(null)
    @JvmStatic var accessKey: String = ""
    @JvmStatic var authToken: String? = null
    @JvmStatic var guestUid: String? = null
    @JvmStatic var ceId: String? = null
    @JvmStatic var adIdentifier: String? = null
    @JvmStatic var anonId: String? = null
    @JvmStatic var utmSource: String? = null
    @JvmStatic var utmMedium: String? = null
    @JvmStatic var utmCampaign: String? = null
    @JvmStatic var utmContent: String? = null

    /** The SDK's folder in the app cache (downloads, encodes, frames, covers), created if absent. */
    @JvmStatic
    fun getCacheDirectory(context: Context): File = File(context.cacheDir, "ixmerio").apply { mkdirs() }
}
