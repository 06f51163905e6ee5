/*
 * Fetches the shorts configuration once, when the view model is built, and publishes either the
 * upload base URL or the failure as LiveData for the hosting screen to observe.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import kotlinx.coroutines.launch

class IxmeRioShortformUploaderViewModel(lifecycle:Lifecycle) : IxmeRioBaseViewModel(lifecycle) {
    private val _baseUrl = MutableLiveData<String>()
    private val _error = MutableLiveData<Throwable>()
    init {
        getShortsConfig()
    }

    private fun getShortsConfig() {
        viewModelScope.launch {
            try {
                val shortsConfig = IxmeRioNetwork.getSafeShortsConfig()
                // If sdk or ugcUrl is null, baseUrl never gets a value, so its observers receive
                // nothing.
                shortsConfig.sdk?.ugcUrl?.let {
                    _baseUrl.setValue(it)
                }
            } catch (e: Exception) {
                (e as? IxmeRioCommonError)?.let {
                    _error.setValue(it)
                }
            }
        }
    }
    val baseUrl :LiveData<String> = _baseUrl
    val error: LiveData<Throwable> = _error
}
