/*
 * Shows a bottom-sheet dialog where the user picks an image filter from a horizontal row of
 * previews, all drawn from the same bitmap, and adjusts it with a seek bar. Each pick goes out
 * through onFilterSelectListener. The current selection comes back through selectedFilterLiveData:
 * the adapter reads it, and seekerObserver uses it to show or hide the seek bar. Views resolve
 * only after onCreate sets the content view. The observer is registered while the dialog is
 * attached to a window and removed when it is detached.
 */
package cloud.ixmerio.sdk.editor.edit.filter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioBaseBottomSheetDialog
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.editor.R
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterData
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterSelectAdapter
import cloud.ixmerio.sdk.editor.views.IxmeRioFilterSelectAdapterListener
import cloud.ixmerio.sdk.editor.views.OnFilterSelectListener
import cloud.ixmerio.sdk.network.response.IxmeRioShortformFilterType
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.launch

internal class IxmeRioFilterSelectBottomSheet(
    context: Context,
    private val bitmap: Bitmap,
    private val selectedFilterLiveData: LiveData<String>,
    private val onFilterSelectListener: OnFilterSelectListener,
    private val onSeekBarChangeListener: SeekBar.OnSeekBarChangeListener
) : IxmeRioBaseBottomSheetDialog(context) {

    /**
     * Lazy because findViewById can only find these views after setContentView in onCreate.
     * Callers use ?. because the lookup may return null.
     */
    private val seeker by lazy {
        findViewById<SeekBar>(R.id.seekbar)
    }
    private val recyclerView by lazy {
        findViewById<RecyclerView>(R.id.recyclerView)
    }
    private val done by lazy {
        findViewById<View>(R.id.filterSelectDone)
    }
    private val adapter = IxmeRioFilterSelectAdapter(
        object : IxmeRioFilterSelectAdapterListener {
            override val onFilterSelectListener: OnFilterSelectListener
                get() = OnFilterSelectListener { filterCommand ->
                    this@IxmeRioFilterSelectBottomSheet.onFilterSelectListener.onSelect(filterCommand)
                    // Resets the strength to 70 after each new selection. If the value changes,
                    // SeekBar reports it to onSeekBarChangeListener with fromUser set to false.
                    seeker?.progress = 70
                }

            override val selectedFilterLiveData: LiveData<String>
                get() = this@IxmeRioFilterSelectBottomSheet.selectedFilterLiveData

            // Fixed at VISIBLE and never updated.
            override val visibilityLiveData: LiveData<Int> = MutableLiveData(View.VISIBLE)
        }
    )

    /**
     * The first item gets 16 on the left and 4 on the right, the last gets 4 and 16, and the rest
     * get 4 on each side, so neighbours sit 8 apart. Every value is converted with toPx.
     */
    private val itemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            val totalItems = parent.adapter?.itemCount ?: 0

            // With a single item, position 0 takes this branch, so it gets 16 on the left but only
            // 4 on the right.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = 16.toPx(view.context).toInt()
                outRect.bottom = 16.toPx(view.context).toInt()
                outRect.left = 16.toPx(view.context).toInt()
                outRect.right = 4.toPx(view.context).toInt()
            } else if (parent.getChildAdapterPosition(view) == totalItems - 1) {
                outRect.top = 16.toPx(view.context).toInt()
                outRect.bottom = 16.toPx(view.context).toInt()
                outRect.left = 4.toPx(view.context).toInt()
                outRect.right = 16.toPx(view.context).toInt()
            } else {
                outRect.top = 16.toPx(view.context).toInt()
                outRect.bottom = 16.toPx(view.context).toInt()
                outRect.left = 4.toPx(view.context).toInt()
                outRect.right = 4.toPx(view.context).toInt()
            }
        }

    }

    /**
     * An empty string means no filter is selected. INVISIBLE keeps the bar's space in the layout,
     * so the list below it does not shift.
     */
    private val seekerObserver = Observer<String> { selectedFilter ->
        if (selectedFilter.isNotEmpty()) {
            seeker?.visibility = View.VISIBLE
        } else {
            seeker?.visibility = View.INVISIBLE
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_editor_filter_select_ixmerio)
        window?.setWindowAnimations(R.style.ixmerio_filter_dialog_popup_style)
        // The window is 85% of the screen height, for example 1700 px on a 2000 px display.
        this.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            (context.resources.displayMetrics.heightPixels * 0.85).toInt()
        )

        this.window?.setGravity(Gravity.BOTTOM)
        // No dimming, so the content behind the sheet stays fully visible.
        this.window?.setDimAmount(0.0f)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        recyclerView?.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView?.addItemDecoration(itemDecoration)
        recyclerView?.adapter = adapter

        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            // Keeps only CGE filters that have non-null content, and a missing title becomes an
            // empty string. If the context is not a LifecycleOwner, the list is never submitted.
            adapter.submitList(IxmeRioVideoEditor.getFilters().filter { it.type == IxmeRioShortformFilterType.CGE }
                .mapNotNull { filter -> filter.content?.let { filter.title.orEmpty() to it } }.map { (title, content) ->
                    IxmeRioFilterData(
                        title = title,
                        bitmap = bitmap,
                        command = content
                    )
                })
        }

        seeker?.setOnSeekBarChangeListener(onSeekBarChangeListener)
        done?.setOnClickListener {
            // Only dismisses the dialog, since each selection was already sent to the listener.
            dismiss()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing the observer first leaves exactly one registration if the dialog is attached
        // more than once.
        selectedFilterLiveData.removeObserver(seekerObserver)
        selectedFilterLiveData.observeForever(seekerObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // observeForever ignores lifecycles, so without this removal the LiveData would keep the
        // dialog referenced.
        selectedFilterLiveData.removeObserver(seekerObserver)
    }
}
