package cloud.ixmerio.sdk.common.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.CoroutineScope

/**
 * Base of the screens' view models; their work runs in viewModelScope (main thread), which is
 * cancelled when the given lifecycle is destroyed.
 */
open class IxmeRioBaseViewModel(lifecycle: Lifecycle) {
    val viewModelScope: CoroutineScope = lifecycle.coroutineScope
}
