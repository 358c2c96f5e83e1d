package unnamed

/** Map of header (or error field) names to values that a Response carries: a plain HashMap. */
typealias KeyValueMap<K, V> = java.util.HashMap<K, V>
