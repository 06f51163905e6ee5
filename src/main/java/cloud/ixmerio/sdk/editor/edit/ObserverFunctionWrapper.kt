/*
 * Adapts a plain Kotlin function into a LiveData observer, forwarding each change to that function
 * and comparing observers by the function they wrap.
 */
package cloud.ixmerio.sdk.editor.edit

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class ObserverFunctionWrapper(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {

    override fun onChanged(it: Any?) {
        function.invoke(it)
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    // Equal to any observer adapter that wraps the same function
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()
    }

    /**
     * Hashes the wrapped function, so wrappers that are equal also share a hash code.
     */
    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
