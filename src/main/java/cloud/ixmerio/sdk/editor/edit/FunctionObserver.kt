/*
 * Wraps a lambda as a LiveData Observer whose equality and hash follow the wrapped function, so
 * two wrappers around the same lambda compare equal.
 */
package cloud.ixmerio.sdk.editor.edit

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver<T>(
    private val function: (T) -> Unit
) : FunctionAdapter, Observer<T> {
    override fun getFunctionDelegate(): Function<*>
        = function

    override fun onChanged(t: T) = function(t)
    /**
     * Any Observer that is also a FunctionAdapter with the same delegate counts as equal, not only
     * instances of this class.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> &&
                other is FunctionAdapter &&
                functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int = functionDelegate.hashCode()
}
