/*
 * Groups app events into one list per access token, appending each new batch to that token's list.
 * Serialization goes through a private proxy that carries only the map and builds a new collection
 * when read back. Each public method and writeReplace checks isProtected(this) first and returns
 * early when it holds. Any thrown error is passed to report, and the call then returns null or
 * leaves the map unchanged.
 */
package unnamed

import java.io.ObjectStreamException
import java.io.Serializable

class AppEventCollection : Serializable {
    private val events: HashMap<SerializableAccessToken, MutableList<AppEvent>> = HashMap()

    internal constructor()
    internal constructor(appEventMap: HashMap<SerializableAccessToken, MutableList<AppEvent>>) {
        events.putAll(appEventMap)
    }

    @Throws(ObjectStreamException::class)
    private fun writeReplace(): Any? {
        if (isProtected(this)) return null
        return try {
            SerializationProxy(events)
        } catch (throwable: Throwable) {
            report(throwable, this)
            null
        }
    }

    fun addEvents(
        accessTokenAppIdPair: SerializableAccessToken,
        appEvents: List<AppEvent>
    ) {
        if (isProtected(this)) {
            return
        }
        try {
            if (!events.containsKey(accessTokenAppIdPair)) {
                // A new key stores a copy of the caller's list, so later edits to that list never
                // reach this map. Duplicates are not filtered, so adding the same batch twice
                // stores it twice.
                events[accessTokenAppIdPair] = appEvents.toMutableList()
            } else {
                events[accessTokenAppIdPair]?.addAll(appEvents)
            }
        } catch (throwable: Throwable) {
            report(throwable, this)
        }
    }

    fun getEvents(accessTokenAppIdPair: SerializableAccessToken): List<AppEvent>? {
        if (isProtected(this)) {
            return null
        }
        return try {
            // Returns the stored list itself, not a copy.
            events[accessTokenAppIdPair]
        } catch (throwable: Throwable) {
            report(throwable, this)
            null
        }
    }

    fun getKeys(): Set<SerializableAccessToken>? {
        if (isProtected(this)) {
            return null
        }
        return try {
            // The key set is a live view of the map, so tokens added later also appear in a set
            // that was already returned.
            events.keys
        } catch (throwable: Throwable) {
            report(throwable, this)
            null
        }
    }

    /** The serialization proxy for this class */
    private class SerializationProxy internal constructor(
        private val events: HashMap<SerializableAccessToken, MutableList<AppEvent>>
    ) : Serializable {
        @Throws(ObjectStreamException::class)
        private fun readResolve(): Any {
            // Deserialization ends here: the internal constructor copies the proxy's entries into
            // a fresh map.
            return AppEventCollection(events)
        }

        companion object {
            private const val serialVersionUID = 20160629001L
        }
    }

    companion object {
        private const val serialVersionUID = 20160629001L
    }
}
