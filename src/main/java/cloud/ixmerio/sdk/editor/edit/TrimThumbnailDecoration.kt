package cloud.ixmerio.sdk.editor.edit

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Insets the thumbnail strip by the activity's margin (trim padding + thumb width) before the first
 * and after the last of itemCount thumbnails, so at rest the strip starts under the MIN thumb's
 * inner edge (scroll distance -margin) and can scroll its end under the MAX thumb.
 */
internal class TrimThumbnailDecoration(
    private val activity: IxmeRioVideoEditorActivity,
    private val itemCount: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.set(if (position == 0) activity.margin else 0, 0, if (position == itemCount - 1) activity.margin else 0, 0)
    }
}
