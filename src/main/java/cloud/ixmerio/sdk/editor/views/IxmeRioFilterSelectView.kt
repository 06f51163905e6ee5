/*
 * A horizontal filter picker panel for the video editor. It inflates its layout and styles the
 * confirm button and slider from the editor's customize data, then waits for initialize to wire
 * everything else. initialize stores the preview bitmap, the selected-filter LiveData and the
 * caller's listener, builds the adapter and attaches it to a horizontal RecyclerView, hooks up the
 * seek bar and buttons, and finally submits the filters. The adapter reads the selected filter and
 * this view's visibility through LiveData exposed by an anonymous listener object. Callers drive
 * the intensity slider with changeProgress and setVisibilitySeeker, and the play icon with
 * setPlayMode.
 */
package cloud.ixmerio.sdk.editor.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.network.response.IxmeRioShortformFilter
import cloud.ixmerio.sdk.network.response.IxmeRioShortformFilterType

class IxmeRioFilterSelectView @JvmOverloads constructor(
    private val context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Inflation attaches the layout to this view on first access. Every child lookup goes through
     * it, so the init block's first use of done triggers it.
     */
    private val view by lazy { inflate(context, R.layout.view_editor_filter_select_ixmerio, this) }

    private val seekerContainer by lazy {
        view.findViewById<View>(R.id.seekbarContainer)
    }

    private val seeker by lazy {
        view.findViewById<SeekBar>(R.id.seekbar)
    }

    private val seekerProgress by lazy {
        view.findViewById<TextView>(R.id.seekbarProgress)
    }
    private val recyclerView by lazy {
        view.findViewById<RecyclerView>(R.id.recyclerView)
    }

    private val playButton by lazy {
        view.findViewById<ImageView>(R.id.playButton)
    }

    private val done by lazy {
        view.findViewById<TextView>(R.id.done)
    }

    private var bitmap: Bitmap? = null

    private var selectedFilterLiveData: LiveData<String>? = null

    /**
     * Seeded with the visibility at construction and updated by the setVisibility override, so the
     * adapter can observe when the panel is shown or hidden.
     */
    private val visibilityLiveData = MutableLiveData(visibility)
    private var onFilterSelectListener: OnFilterSelectListener? = null

    private var adapter: IxmeRioFilterSelectAdapter? = null

    /**
     * Sets horizontal spacing in dp converted by toPx: the first item gets 16 left and 4 right,
     * the last gets 4 left and 16 right, and the rest get 4 on both sides. A single item is at
     * position 0, so it takes the first branch (16/4).
     */
    private val itemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            outRect.apply {
                // With no adapter the count is 0, so the last-item index is -1 and never matches a
                // real position.
                val itemCount = parent.adapter?.itemCount ?: 0
                if (parent.getChildAdapterPosition(view) == 0) { // 첫번째 아이템
                    left = 16.toPx(view.context).toInt()
                    right = 4.toPx(view.context).toInt()
                } else if (parent.getChildAdapterPosition(view) == itemCount - 1) { // 끝번째 아이템
                    left = 4.toPx(view.context).toInt()
                    right = 16.toPx(view.context).toInt()
                } else {
                    left = 4.toPx(view.context).toInt()
                    right = 4.toPx(view.context).toInt()
                }
            }
        }
    }

    init {
        done.apply {
            setText(IxmeRioVideoEditor.customizeData.filterData.confirmButtonTextRes)
            setTextColor(IxmeRioVideoEditor.customizeData.filterData.confirmButtonTextColor)
            setBackgroundResource(IxmeRioVideoEditor.customizeData.filterData.confirmButtonBackgroundRes)
        }

        seekerContainer.apply {
            setBackgroundResource(IxmeRioVideoEditor.customizeData.filterData.sliderBackgroundRes)
        }
    }

    /**
     * Keeps only CGE filters and pairs each with the shared preview bitmap. Because map is inline,
     * each return leaves submit itself. If the bitmap is null, or any kept filter lacks a title or
     * content, submitList is never called and the adapter keeps its previous list.
     */
    private fun submit(filters: List<IxmeRioShortformFilter>) {
        adapter?.submitList(
            filters
                .filter { it.type == IxmeRioShortformFilterType.CGE }
                .map {
                    IxmeRioFilterData(
                        it.title ?: return,
                        bitmap ?: return,
                        it.content ?: return
                    )
                }
        )
    }

    fun initialize(
        bitmap: Bitmap,
        filters: List<IxmeRioShortformFilter>,
        selectedFilterLiveData: LiveData<String>,
        onFilterSelectListener: OnFilterSelectListener,
        onSeekBarChangeListener: SeekBar.OnSeekBarChangeListener,
        onPlayListener: OnClickListener,
        onCloseListener: OnClickListener,
    ) {
        this.bitmap = bitmap
        this.selectedFilterLiveData = selectedFilterLiveData
        this.onFilterSelectListener = onFilterSelectListener


        // The getters read this view's fields on every access, so the adapter always sees the
        // current LiveData. The select wrapper forwards to the caller's listener and then resets
        // the slider to 70. When that value changes, onProgressChanged runs with fromUser false.
        adapter = IxmeRioFilterSelectAdapter(object : IxmeRioFilterSelectAdapterListener {
            override val selectedFilterLiveData: LiveData<String>?
                get() = this@IxmeRioFilterSelectView.selectedFilterLiveData

            override val visibilityLiveData: LiveData<Int>
                get() = this@IxmeRioFilterSelectView.visibilityLiveData

            override val onFilterSelectListener: OnFilterSelectListener
                get() = OnFilterSelectListener { content ->
                    this@IxmeRioFilterSelectView.onFilterSelectListener?.onSelect(content)
                    seeker.progress = 70
                }

        })

        recyclerView.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            // Removing before adding keeps repeated initialize calls from stacking the decoration
            // and doubling the offsets.
            this.removeItemDecoration(itemDecoration)
            this.addItemDecoration(itemDecoration)
            adapter = this@IxmeRioFilterSelectView.adapter
        }

        // Delegation forwards the start and stop tracking callbacks to the caller's listener
        // unchanged. Only onProgressChanged is wrapped, so it updates the label first.
        seeker.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener by onSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                seekerProgress.text = progress.toString()
                onSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser)
            }
        })

        playButton.setOnClickListener(onPlayListener)
        done.setOnClickListener(onCloseListener)
        // Runs last because it needs both the bitmap and the adapter set above.
        submit(filters)
    }

    fun setVisibilitySeeker(visibility: Int) {
        seekerContainer.visibility = visibility
    }

    /**
     * Maps a 0–1 intensity to the slider's scale by truncation, so 0.7 gives 70 and 0.355 gives
     * 35. The returned value is the computed one, even if the SeekBar clamps its own progress to
     * its range.
     */
    fun changeProgress(intensity: Float): Int {
        val progress = (intensity * 100).toInt()
        return progress.also { seeker.progress = it }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Updated after super so observers see the visibility the view has actually applied.
        visibilityLiveData.value = visibility
    }

    /**
     * Swaps both the icon and its background, so the button shows pause while playing and play
     * otherwise.
     */
    fun setPlayMode(isPlaying: Boolean) {
        if (isPlaying) {
            playButton.apply {
                setImageResource(IxmeRioVideoEditor.customizeData.filterData.pauseButtonRes)
                setBackgroundResource(IxmeRioVideoEditor.customizeData.filterData.pauseButtonBackgroundRes)
            }
        } else {
            playButton.apply {
                setImageResource(IxmeRioVideoEditor.customizeData.filterData.playButtonRes)
                setBackgroundResource(IxmeRioVideoEditor.customizeData.filterData.playButtonBackgroundRes)
            }
        }
    }


}
