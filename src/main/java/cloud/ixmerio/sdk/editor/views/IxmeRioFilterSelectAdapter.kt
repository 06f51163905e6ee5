/*
 * Shows filter previews in a RecyclerView and reports taps to a listener. Each preview renders its
 * bitmap through a GL surface with that item's filter command applied. Holders observe the
 * listener's shared LiveData only between window attach and detach, so the selection marker and
 * thumbnail visibility follow the current state. onBind applies the current selection at once,
 * because observers only register later, on attach.
 */
package cloud.ixmerio.sdk.editor.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.extension.setCornerRounded
import cloud.ixmerio.sdk.common.view.IxmeRioZoomEffectLayout
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.filter.view.IxmeRioFilterImageGLSurfaceView

internal class IxmeRioFilterSelectAdapter(
    private val listener: IxmeRioFilterSelectAdapterListener
) :
    ListAdapter<IxmeRioFilterData, IxmeRioFilterSelectAdapter.ViewHolder>(object :
        DiffUtil.ItemCallback<IxmeRioFilterData>() {
        /**
         * Items match only when the objects are equal by ==, so DiffUtil treats a changed item as
         * a removal plus an insertion.
         */
        override fun areItemsTheSame(
            oldItem: IxmeRioFilterData,
            newItem: IxmeRioFilterData
        ): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: IxmeRioFilterData,
            newItem: IxmeRioFilterData
        ): Boolean {
            return true
        }
    }) {

    // The adapter calls these on the holder from its own attach and detach hooks.
    internal interface ViewDetector {
        fun onViewAttachedToWindow(): Unit
        fun onViewDetachedFromWindow(): Unit
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.holder_editor_filter_select_ixmerio, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(getItem(position))
    }

    // Observation starts here, so only holders that are on screen receive LiveData updates.
    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.onViewAttachedToWindow()
    }

    // Removing the observers matters because observeForever has no lifecycle; without this,
    // detached holders would keep receiving updates.
    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.onViewDetachedFromWindow()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), ViewDetector {
        private val parent: IxmeRioZoomEffectLayout = view.findViewById(R.id.parent)
        private val thumbnail: IxmeRioFilterImageGLSurfaceView = view.findViewById(R.id.thumbnail)
        private val selectedFilter: View = view.findViewById(R.id.selectedFilter)
        private val title: TextView = view.findViewById(R.id.title)

        /**
         * Shows the marker when the command of the item at this holder's position equals the
         * selected command. INVISIBLE keeps the marker's layout space, so the row does not shift.
         */
        private val selectedFilterObserver = Observer<String> { command ->
            if (getItem(adapterPosition).command == command) {
                selectedFilter.visibility = View.VISIBLE
            } else {
                selectedFilter.visibility = View.INVISIBLE
            }
        }

        /**
         * Applies a View visibility constant straight to the GL thumbnail.
         */
        private val visibilityObserver = Observer<Int> {
            thumbnail.visibility = it
        }

        /**
         * Keys are lowercase titles, matched against item.title.lowercase() in onBind.
         */
        private val titleResourceMap = mapOf(
            "" to R.string.editor_filter_original_ixmerio,
            "bright" to R.string.editor_filter_bright_ixmerio,
            "clear" to R.string.editor_filter_clear_ixmerio,
            "warm" to R.string.editor_filter_warm_ixmerio,
        )


        /**
         * Runs once per holder, not once per bind. It sets the zoom target, the corner radius and
         * the selector background from the editor-wide customization data.
         */
        init {
            parent.setZoomView(thumbnail)
            thumbnail.setDisplayMode(IxmeRioFilterImageGLSurfaceView.DisplayMode.DISPLAY_ASPECT_FILL)
            thumbnail.setCornerRounded(IxmeRioVideoEditor.customizeData.filterData.getFilterRadius())
            selectedFilter.setBackgroundResource(IxmeRioVideoEditor.customizeData.filterData.filterSelectorRes)
        }

        fun onBind(item: IxmeRioFilterData) {
            // The image and filter are applied only once the GL surface exists. Intensity is fixed
            // at 0.7 for every preview.
            thumbnail.setSurfaceCreatedCallback {
                thumbnail.setImageBitmap(item.bitmap)
                thumbnail.setFilterWithConfig(item.command)
                thumbnail.setFilterIntensity(.7f)
            }


            // A tap only reports the command. The marker changes later, when the selected-command
            // LiveData emits.
            itemView.setOnClickListener {
                listener.onFilterSelectListener.onSelect(item.command)
            }


            // For example, "Warm" becomes "warm" and shows the localized string. "Vivid" has no
            // entry, so it is shown as written.
            val key = item.title.lowercase()
            titleResourceMap[key]?.let {
                title.text = itemView.context.getString(it)
            } ?: run {
                title.text = item.title
            }


            // A null LiveData or a null value becomes an empty string through orEmpty before it is
            // compared.
            selectedFilterObserver.onChanged(listener.selectedFilterLiveData?.value.orEmpty())
        }

        override fun onViewAttachedToWindow() {
            // If selectedFilterLiveData is null, this holder never receives selection updates.
            listener.selectedFilterLiveData?.observeForever(selectedFilterObserver)
            listener.visibilityLiveData.observeForever(visibilityObserver)
        }

        override fun onViewDetachedFromWindow() {
            listener.selectedFilterLiveData?.removeObserver(selectedFilterObserver)
            listener.visibilityLiveData.removeObserver(visibilityObserver)
        }
    }

}
