package unnamed

/** Picasso stable keys for logo URLs: variants of one URL that differ only in the query share a key. */
object CacheKeys {

    fun forUrl(url: String?): String? {
        // Example: "logo.png?v=2" becomes "logo.png", a URL without '?' stays whole, and null
        // stays null.
        return url?.substringBefore('?')
    }
}
