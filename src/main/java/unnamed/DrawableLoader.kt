/*
 * Three names for one lookup through AppCompatResources, which can also inflate vector drawables
 * on older Android versions; every call returns what that lookup returns, null included.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources

/** Loads drawables, vectors included (AppCompatResources underneath). */
object DrawableLoader {

    fun getDrawable(ctx: Context, drawableRes: Int): Drawable? = AppCompatResources.getDrawable(ctx, drawableRes)

    fun load(ctx: Context, drawableRes: Int): Drawable? = getDrawable(ctx, drawableRes)

    fun loadDrawable(ctx: Context, drawableRes: Int): Drawable? = getDrawable(ctx, drawableRes)
}
