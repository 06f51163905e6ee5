/*
 * Parcelable result of an edit, holding local video and cover URIs, optional remote URLs and an
 * optional id, plus width, height and duration.
 */
package cloud.ixmerio.sdk.editor

import android.net.Uri
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class IxmeRioEditorResultData(
    val shortsId: String?,
    val localVideoUri: Uri,
    val localCoverImageUri: Uri,
    val remoteOriginVideoUrl: String?,
    val remoteCoverImageUrl: String?,
    val width: Int,
    val height: Int,
    val duration: Long,
) : Parcelable
