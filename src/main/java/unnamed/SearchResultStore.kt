package unnamed

import it.fenvivo.generic.model.planner.SearchResult

fun persistResult(box: StopBox<SearchResult>, result: SearchResult) {
    // The save time is stamped before the save task is queued, so the stored copy carries it.
    result.setTimeOfSave(System.currentTimeMillis())
    TaskSubmitter.submit(SearchResultSaveTask(box, result))
}
