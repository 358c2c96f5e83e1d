/*
 * Alias for an ObjectBox box, plus a helper that swaps its whole contents at once.
 */
package unnamed

import io.objectbox.Box

/**
 * The ObjectBox box of an entity (favourite stops, saved routes, recent search results).
 */
typealias StopBox<T> = Box<T>

/**
 * Empties the box and stores the given entities instead, in one transaction.
 */
fun <T> StopBox<T>.replaceAll(entities: Collection<T>) {
    // Inside one transaction, a failing put also undoes the removeAll.
    store.runInTx {
        removeAll()
        put(entities)
    }
}
