package cloud.ixmerio.sdk.common.utils

import androidx.lifecycle.MutableLiveData

/**
 * LiveData kept in a companion and shared by every instance of a screen. It counts the values
 * set, so observeForStatic can ignore a value set before its observer began.
 */
class IxmeRioStaticLiveData<T> : MutableLiveData<T>() {
    var version = 0
        private set

    override fun setValue(value: T?) {
        version++
        super.setValue(value)
    }
}
