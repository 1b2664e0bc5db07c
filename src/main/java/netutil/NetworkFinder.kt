/*
 * Returns the first network, in allNetworks order, whose capabilities say it is not a VPN, or null
 * when there is none.
 */
package netutil

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkFinder {
    fun find(connectivity: ConnectivityManager) = connectivity.allNetworks.firstOrNull {
        connectivity.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true
    }
}
