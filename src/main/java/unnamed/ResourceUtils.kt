/*
 * Single helper that resolves a colour resource id to its packed colour int for the given context.
 */
package unnamed

import android.content.Context
import androidx.core.content.ContextCompat

/** Resource look-ups on a context (ContextCompat underneath). */
object ResourceUtils {

    fun getColor(ctx: Context, colorRes: Int): Int = ContextCompat.getColor(ctx, colorRes)
}
