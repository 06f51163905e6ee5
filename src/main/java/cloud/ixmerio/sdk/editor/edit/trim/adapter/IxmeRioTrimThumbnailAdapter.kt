/*
 * Shows a list of thumbnail bitmaps in a RecyclerView and sets every cell's image to the fixed
 * pixel width passed in. New lists go through ListAdapter, which diffs them with the callback
 * below. An item whose bitmap is null keeps its slot but shows no image.
 */
package cloud.ixmerio.sdk.editor.edit.trim.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.edit.trim.model.IxmeRioVideoEditInfo

class IxmeRioTrimThumbnailAdapter(
    private val itemWidth: Int
) : ListAdapter<IxmeRioVideoEditInfo, IxmeRioTrimThumbnailAdapter.ViewHolder>(object : DiffUtil.ItemCallback<IxmeRioVideoEditInfo>() {
    override fun areItemsTheSame(
        oldItem: IxmeRioVideoEditInfo,
        newItem: IxmeRioVideoEditInfo
    ): Boolean {
        // Data-class equality compares the bitmap field, so entries with the same bitmap, or two
        // nulls, count as one item.
        return oldItem == newItem
    }

    override fun areContentsTheSame(
        oldItem: IxmeRioVideoEditInfo,
        newItem: IxmeRioVideoEditInfo
    ): Boolean {
        // This is always true, so an item that areItemsTheSame matches is never rebound when a new
        // list arrives.
        return true
    }
}) {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivThumb: ImageView = view.findViewById(R.id.ivThumb)

        init {
            // The cast fails unless ivThumb sits in a ConstraintLayout. The width is set once when
            // the holder is created, and recycled holders keep it.
            val layoutParams = ivThumb.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.width = itemWidth
            ivThumb.layoutParams = layoutParams
        }

        fun onBind(item: IxmeRioVideoEditInfo) {
            if (item.bitmap != null) {
                ivThumb.visibility = View.VISIBLE
                ivThumb.setImageBitmap(item.bitmap)
            } else {
                // INVISIBLE rather than GONE, so the empty cell still takes up its width.
                ivThumb.visibility = View.INVISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_editor_trim_thumbnail_ixmerio, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(getItem(position))
    }
}
