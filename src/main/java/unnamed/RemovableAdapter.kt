/*
 * One-method contract: a swipe handler passes a row position and the adapter deletes that row.
 */
package unnamed

/**
 * Adapter whose rows can be removed by a swipe; the list calls removeItem with the swiped position.
 */
interface RemovableAdapter {
    fun removeItem(position: Int)
}
