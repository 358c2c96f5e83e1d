/*
 * Implementers return the Gson tree that a request sends as its parameters.
 */
package unnamed

import com.google.gson.JsonElement

/** Something that turns itself into a Gson JSON tree, used as the params of an [ApiRequest]. */
interface JsonConvertible {
    fun toJsonElement(): JsonElement
}
