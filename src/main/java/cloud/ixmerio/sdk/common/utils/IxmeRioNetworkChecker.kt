package cloud.ixmerio.sdk.common.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object IxmeRioNetworkChecker {
    /** True when the active network offers internet (needs ACCESS_NETWORK_STATE). */
    @JvmStatic
    fun isConnect(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
