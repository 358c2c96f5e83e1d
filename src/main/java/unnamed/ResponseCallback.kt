/*
 * Single query a page answers about whether its list can still scroll upward.
 */
package unnamed

/** A page that tells an enclosing refresh layout whether its list can still scroll up. */
interface ResponseCallback {
    fun canScrollUp(): Boolean
}
