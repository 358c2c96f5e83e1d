/*
 * Without a connectivity service or an active network the answer is false; only a connected active
 * network gives true.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager

/** Tells whether the device has an active network connection. */
object ConnectivityChecker {

    @Suppress("DEPRECATION")
    fun isConnected(ctx: Context): Boolean {
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }
}
