package cloud.ixmerio.sdk.common.extension

import android.util.Log

private const val TAG = "IxmeRioSDK"

fun debugIxmeRioLog(message: String?) {
    Log.d(TAG, message ?: "null")
}

@JvmName("debugIxmeRioLogOf")
fun String.debugIxmeRioLog() = debugIxmeRioLog(this)

fun errorIxmeRioLog(throwable: Throwable) {
    Log.e(TAG, throwable.message ?: throwable.toString(), throwable)
}

fun String.errorIxmeRioLog() {
    Log.e(TAG, this)
}
