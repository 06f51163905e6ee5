package cloud.ixmerio.sdk.common.extension

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A function that runs action in scope delayMs after its last call, with the last value only;
 * a call within delayMs of the previous one drops that previous value.
 */
fun <T> debounce(delayMs: Long, scope: CoroutineScope, action: (T) -> Unit): (T) -> Unit {
    var job: Job? = null
    return { value ->
        job?.cancel()
        job = scope.launch {
            delay(delayMs)
            action(value)
        }
    }
}
