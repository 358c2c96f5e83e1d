/*
 * Wraps ContextCompat for permission and color look-ups.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Permission and color look-ups on a context (ContextCompat underneath). */
object PermissionChecker {

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED rather than a boolean.
     */
    fun checkPermission(ctx: Context, permission: String): Int =
        ContextCompat.checkSelfPermission(ctx, permission)

    /** True when fine or coarse location is granted. */
    fun hasLocationPermission(ctx: Context): Boolean =
        checkPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            checkPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun getColor(ctx: Context, colorRes: Int): Int = ContextCompat.getColor(ctx, colorRes)
}
