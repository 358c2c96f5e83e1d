/*
 * Runnable that puts one result into its box. Any exception is logged and not rethrown, so the
 * executing thread carries on.
 */
package unnamed

import io.objectbox.Box
import it.fenvivo.generic.model.planner.SearchResult

/** Background task that stores one search result (a recent place) in its ObjectBox box. */
class SearchResultSaveTask(private val box: Box<SearchResult>, private val result: SearchResult) : Runnable {
    override fun run() {
        try {
            box.put(result)
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }
}
