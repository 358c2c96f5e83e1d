/*
 * position is an adapter row; the letter returned is the one the bar shows.
 */
package unnamed

/**
 * Adapter that gives the fast-scroll bar the letter to show for a row.
 */
interface FastScrollAdapter {
    fun getSectionLetter(position: Int): Char
}
