package cloud.ixmerio.sdk.editor

import android.os.Parcelable
import androidx.annotation.IntRange
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Defaults to a 9:16 ratio that is not fixed.
 */
@Parcelize
@Keep
data class IxmeRioShortformEditorAspectRatio(
    @JvmField var width: Int = 9,
    @JvmField var height: Int = 16,
    @JvmField var isFixed: Boolean = false
) : Parcelable {

    fun setWidth(@IntRange(from = 1) width: Int) {
        this.width = width
    }

    // Falls back to the default width when the stored value is not positive
    fun getWidth(): Int = if (width < 1) 9 else width

    fun setHeight(@IntRange(from = 1) height: Int) {
        this.height = height
    }

    // Falls back to the default height when the stored value is not positive
    fun getHeight(): Int = if (height < 1) 16 else height

    fun setFixed(isFixed: Boolean) {
        this.isFixed = isFixed
    }
}
