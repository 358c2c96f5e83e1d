/*
 * Each content type carries its full header value, which get() returns.
 */
package unnamed

/** HTTP content types that requests declare as their body type. */
class HttpConstants {
    enum class ContentTypes(private val value: String) {
        Json("application/json; charset=utf-8");

        fun get(): String = value
    }
}
