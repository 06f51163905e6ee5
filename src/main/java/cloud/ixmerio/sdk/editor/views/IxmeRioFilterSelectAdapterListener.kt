/*
 * Gives the filter adapter a tap callback and shared LiveData for the selected filter and
 * thumbnail visibility.
 */
package cloud.ixmerio.sdk.editor.views

import androidx.lifecycle.LiveData

internal interface IxmeRioFilterSelectAdapterListener {
    val onFilterSelectListener: OnFilterSelectListener
    val selectedFilterLiveData: LiveData<String>?
    val visibilityLiveData: LiveData<Int>

}
