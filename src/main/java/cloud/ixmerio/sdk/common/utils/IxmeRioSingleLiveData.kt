/*
 * Every observer is wrapped so that only one of them forwards a value set here: setValue raises
 * the shared pending flag, and the first wrapper to see it clears it.
 */
package cloud.ixmerio.sdk.common.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/** LiveData that delivers each value once, to the first observer that takes it. */
class IxmeRioSingleLiveData<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) =
        super.observe(owner, once(observer))

    override fun observeForever(observer: Observer<in T>) = super.observeForever(once(observer))

    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }

    private fun once(observer: Observer<in T>) = Observer<T> {
        // compareAndSet clears the flag atomically, so other observers and any redelivery find it
        // false.
        if (pending.compareAndSet(true, false)) observer.onChanged(it)
    }
}
