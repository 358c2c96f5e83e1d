/*
 * Stamps a search result with the current epoch milliseconds, then passes it and the box to submit
 * as a SearchResultSaveTask.
 */
package unnamed

import io.objectbox.Box
import it.fenvivo.generic.model.planner.SearchResult

object SearchResultStore {
    fun persistResult(box: Box<SearchResult>, result: SearchResult) {
        result.timeOfSave = System.currentTimeMillis()
        submit(SearchResultSaveTask(box, result))
    }
}
