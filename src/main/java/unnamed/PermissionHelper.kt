/*
 * Returns the raw ContextCompat result for one permission: PERMISSION_GRANTED or
 * PERMISSION_DENIED.
 */
package unnamed

import android.content.Context
import androidx.core.content.ContextCompat

/** Runtime permission check (ContextCompat underneath). */
object PermissionHelper {

    fun checkSelfPermission(ctx: Context, permission: String): Int =
        ContextCompat.checkSelfPermission(ctx, permission)
}
