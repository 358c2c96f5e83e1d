/*
 * Holds two named sentinel markers and creates an event loop bound to the calling thread.
 */
package unnamed

import kotlinx.coroutines.o

object TaskSentinels {
    val removedTaskMarker = Sentinel("REMOVED_TASK")
    val closedEmptyMarker = Sentinel("CLOSED_EMPTY")

    fun createThreadEventLoop(): o {
        return ThreadEventLoop(Thread.currentThread())
    }
}
