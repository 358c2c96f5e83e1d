/*
 * Geometry a scroll bar needs: per-row offsets, total content height, and the offset at a scroll
 * fraction.
 */
package unnamed

/**
 * Tells a scroll bar where rows sit: the offset of a row, the height of all rows, and the row at a
 * fraction of the scroll.
 */
interface ScrollOffsetProvider {
    fun getItemOffset(index: Int): Int
    fun getTotalHeight(): Int
    fun getScrollOffset(fraction: Float): Int
}
