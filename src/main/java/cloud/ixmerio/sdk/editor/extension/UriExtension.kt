/*
 * Adds a single "payload" query parameter that holds one JSON object with access keys, user and
 * device identifiers, app and SDK versions, UTM fields and UI options.
 */
package cloud.ixmerio.sdk.editor.extension

import android.content.Context
import android.net.Uri

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploaderUiData

import org.json.JSONObject

fun Uri.Builder.appendQueryParameter(context: Context, uiOption: IxmeRioShortformUploaderUiData): Uri.Builder {
    // JSONObject.put with a null value removes the key, so any identifier or versionName that is
    // null is left out of the payload.
    return appendQueryParameter("payload", JSONObject().apply {
        put("ak", IxmeRioCommon.accessKey)
        put("userJWT", IxmeRioCommon.authToken)
        put("guestUid", IxmeRioCommon.guestUid)
        put("ceId", IxmeRioCommon.ceId)
        put("gaId", IxmeRioCommon.adIdentifier)
        put("anonId", IxmeRioCommon.anonId)
        // The same adIdentifier value is written under both "gaId" and "adIdentifier".
        put("adIdentifier", IxmeRioCommon.adIdentifier)
        put("appVersion", context.getPackageInfo().versionName)
        // The SDK version is a fixed string in the code and is not read from the build.
        put("sdkVersion", "1.8.3")
        put("utm_source", IxmeRioCommon.utmSource)
        put("utm_medium", IxmeRioCommon.utmMedium)
        put("utm_campaign", IxmeRioCommon.utmCampaign)
        put("utm_content", IxmeRioCommon.utmContent)
        put("uiRating", uiOption.rating)
        put("uiVideoChange", uiOption.videoChange)
        put("uiHashTag",uiOption.hashTag)
    }.toString())
}
