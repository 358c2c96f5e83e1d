/*
 * Throws Resources.NotFoundException when colorRes names no color resource.
 */
package unnamed

import android.content.Context
import androidx.core.content.ContextCompat

/** Resolves a color resource for the context's theme (ContextCompat underneath). */
object ColorLoader {

    fun getColor(ctx: Context, colorRes: Int): Int = ContextCompat.getColor(ctx, colorRes)
}
