/*
 * Wraps a one-argument lambda as a LiveData Observer that hands each changed value straight to it,
 * and exposes that lambda as its function delegate.
 */
package cloud.ixmerio.sdk.editor.cover

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class IxmeRioCoverPickerActivityObserverAdapter(private val function: (Any?) -> Unit) :
    Observer<Any?>,
    FunctionAdapter {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun getFunctionDelegate(): kotlin.Function<*>
        = function

    /**
     * Equality and hashCode rest on the wrapped function, so two adapters wrapping the same lambda
     * match.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return functionDelegate == other.functionDelegate
        }
        return false
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
