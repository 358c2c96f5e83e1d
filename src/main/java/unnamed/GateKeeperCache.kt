/*
 * Caches GateKeeper objects per app id, each app holding a map keyed by gate keeper name;
 * setGateKeepers swaps in a whole new map at once, and getGateKeepers returns a new list of that
 * map's values, or null if the app was never set.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap

internal class GateKeeperCache {
    private val cache = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()
    fun getGateKeepers(appId: String): List<GateKeeper>? {
        val concurrentHashMap = cache[appId]
        if (concurrentHashMap == null) return null
        val arrayList = ArrayList<GateKeeper>(concurrentHashMap.size)
        val it: Iterator<*> = concurrentHashMap.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next() as MutableMap.MutableEntry<*, *>
            arrayList.add(entry.value as GateKeeper)
        }
        return arrayList
    }

    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val concurrentHashMap = ConcurrentHashMap<String, GateKeeper>()
        for (i in gateKeeperList.indices) {
            val gateKeeper = gateKeeperList[i]
            // When two entries share a name, the later one wins.
            concurrentHashMap[gateKeeper.name] = gateKeeper
        }
        cache[appId] = concurrentHashMap
    }
}
