/*
 * Keeps ticket lists in memory per request URL, as a single process-wide instance that init
 * creates and instance returns. Every read and write locks the map. Lookups drop entries older
 * than 30 seconds, while removeExpired and removeFresh drop entries by their expired flag instead
 * of by age.
 */
package unnamed

import android.app.Application
import android.content.Context
import java.lang.ref.WeakReference

class TicketCache {
    private val cache: MutableMap<String, CacheEntry>

    class CacheEntry {
        var expired = false
        // Set by put to the storing time in milliseconds; getCachedTickets measures age from it.
        var timestamp = 0L
        lateinit var tickets: ArrayList<Ticket2>
        // Returned as the second value of getCachedTickets; PurchaseListRequest stores its
        // next-page value here.
        var note: String? = null
    }

    private constructor(mContext: Context) {
        cache = HashMap<String, CacheEntry>();
        // A second construction attempt throws; init checks INSTANCE first, so it never gets here
        // twice.
        if (INSTANCE != null) {
            throw RuntimeException("Oggetto già inizializzato. Chiamare il metodo getInstance per ottenerlo")
        } else {
            val ctx: Context = mContext
            WeakReference<Context>(ctx.applicationContext)
        }
    }

    /**
     * Example: an entry stored at t=0 is still returned at t=30000 ms, since the age must exceed
     * 30000. At t=30001 it is removed and null is returned, as for an unknown URL.
     */
    fun getCachedTickets(url: String): Pair<ArrayList<Ticket2>?, String?>? {
        synchronized(cache) {
            val currentTime = System.currentTimeMillis()
            val entry = cache.get(url)
            if (entry != null) {
                val match = currentTime - entry.timestamp
                if (match > 30000) {

                    cache.remove(url)
                    return null
                } else {
                    return Pair(entry.tickets, entry.note)
                }
            }
            return null
        }
    }

    fun clear() {
        synchronized(cache) {
            cache.clear()
        }
    }

    /**
     * Removes entries stored with expired = true, however recent they are.
     */
    fun removeExpired() {
        synchronized(cache) {
            val iter = cache.iterator()
            while (iter.hasNext()) {
                if (iter.next().value.expired) {
                    iter.remove()
                }
            }
        }
    }

    /**
     * Removes entries stored with expired = false, leaving the expired lists in place.
     */
    fun removeFresh() {
        synchronized(cache) {
            val iter = cache.iterator()
            while (iter.hasNext()) {
                if (!iter.next().value.expired) {
                    iter.remove()
                }
            }
        }
    }

    /**
     * Replaces any earlier entry for the same URL and restarts its age at zero.
     */
    fun put(url: String, tickets: ArrayList<Ticket2>, expired: Boolean, note: String?) {
        synchronized(cache) {
            cache.put(
                url,
                CacheEntry().apply {
                    this.expired = expired
                    this.timestamp = System.currentTimeMillis()
                    this.tickets = tickets
                    this.note = note
                }
            )
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: TicketCache? = null

        /**
         * Throws unless init has already run.
         */
        val instance: TicketCache
            get() {
                if (INSTANCE == null) {
                    synchronized(
                        TicketCache::class.java,
                        {
                            if (INSTANCE == null)
                                throw RuntimeException("Storage not initalized, please call init!!");
                        })
                }
                return INSTANCE!!;
            }

        /**
         * Checks INSTANCE again inside the lock so that concurrent calls create only one cache;
         * later calls return the existing cache and ignore application.
         */
        fun init(application: Application): TicketCache {
            if (INSTANCE == null) {
                synchronized(
                    TicketCache::class.java,
                    {
                        if (INSTANCE == null)
                            INSTANCE = TicketCache(application);
                    })

            }
            return INSTANCE!!
        }
    }
}
