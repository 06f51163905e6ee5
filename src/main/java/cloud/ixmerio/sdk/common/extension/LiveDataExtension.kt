package cloud.ixmerio.sdk.common.extension

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Observes a shared LiveData, reacting delayMs later only to values set after this call, so a
 * value left from before (a close sent while no screen was open) is ignored.
 */
fun <T> IxmeRioStaticLiveData<T>.observeForStatic(owner: LifecycleOwner, delayMs: Long, onChanged: (T) -> Unit) {
    val since = version
    observe(owner) { value ->
        if (version > since) owner.lifecycleScope.launch {
            delay(delayMs)
            onChanged(value)
        }
    }
}
