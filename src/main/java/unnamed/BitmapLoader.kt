/*
 * Renders a drawable once into a fresh bitmap so it can become a marker image.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas

/** Draws a drawable resource into a bitmap (for marker icons). */
object BitmapLoader {
    /** The drawable at its intrinsic size (1x1 px when it has none). */
    fun fromDrawable(resId: Int, context: Context): Bitmap {
        // Throws when DrawableLoader returns null for the id.
        val drawable = DrawableLoader.getDrawable(context, resId)!!
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
        // A color drawable reports -1 here, which gives a side of 1 px.
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A drawable draws only inside its bounds, and its default bounds are empty, so without
        // this nothing lands on the bitmap.
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }
}
