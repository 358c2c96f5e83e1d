/*
 * Keeps one event queue per access-token/app pair and lets callers add single events or whole
 * collections, count them and read them back. Every public method is synchronized on the store, so
 * additions and reads through it don't interleave. Queues are created lazily by getOrCreateState,
 * which needs the SDK's application context and attribution identifiers. When those identifiers
 * are unavailable, no queue is made and the events for that pair are dropped.
 */
package unnamed

import com.facebook.FacebookSdk
import com.facebook.internal.AttributionIdentifiers

class AppEventStore {
    private val stateMap = HashMap<SerializableAccessToken, AppEventQueue>()

    @Synchronized
    fun addEvent(accessTokenAppIdPair: SerializableAccessToken, appEvent: AppEvent) {
        val queue = this.getOrCreateState(accessTokenAppIdPair) ?: return
        queue.add(appEvent)
    }

    @Synchronized
    fun addEventCollection(appEventCollection: AppEventCollection?) {
        if (appEventCollection == null) {
            return
        }
        // A collection whose key set is null adds nothing.
        val pairIterator = (appEventCollection.getKeys() ?: return).iterator()
        while (pairIterator.hasNext()) {
            val accessTokenAppIdPair = pairIterator.next()
            // Pairs that get no queue are skipped. A key whose event list is null aborts with
            // IllegalStateException, and events already added for earlier pairs stay added.
            val queue = this.getOrCreateState(accessTokenAppIdPair) ?: continue
            val events = appEventCollection.getEvents(accessTokenAppIdPair)
            if (events == null) {
                throw IllegalStateException("Required value was null.")
            }
            val eventIterator = events.iterator()
            while (eventIterator.hasNext()) {
                val event = eventIterator.next()
                queue.add(event)
            }
        }
    }

    @Synchronized
    fun getState(accessTokenAppIdPair: SerializableAccessToken): AppEventQueue? {
        return this.stateMap[accessTokenAppIdPair]
    }

    @Synchronized
    fun getEventCount(): Int {
        var result = 0
        // Sums the sizes of all queues, so an empty store gives 0.
        val queueIterator = this.stateMap.values.iterator()
        while (queueIterator.hasNext()) {
            val queue = (queueIterator.next() as AppEventQueue)
            result += queue.getSize()
        }
        return result
    }

    @Synchronized
    fun getOrCreateState(accessTokenAppIdPair: SerializableAccessToken): AppEventQueue? {
        var state = this.stateMap[accessTokenAppIdPair]
        if (state == null) {
            val context = FacebookSdk.getApplicationContext()
            val attributionIdentifiers = AttributionIdentifiers.getAttributionIdentifiers(context)
            state = if (attributionIdentifiers != null) {
                AppEventQueue(attributionIdentifiers, EventLogger.Companion.getDeviceId(context))
            } else {
                null
            }
        }
        if (state == null) {
            return null
        }
        // This also runs for an existing queue, re-putting the same value and leaving the map
        // unchanged.
        this.stateMap[accessTokenAppIdPair] = state
        return state
    }

    @Synchronized
    fun getKeys(): Set<SerializableAccessToken> {
        // Returns the map's key view rather than a copy, so it reflects pairs added later.
        return this.stateMap.keys
    }
}
