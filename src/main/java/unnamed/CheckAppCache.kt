/*
 * Wraps a reply with a timestamp that stays 0 until set and a handled flag that starts false, so a
 * new reply's warning counts as not yet dealt with.
 */
package unnamed

import it.fenvivo.generic.rest.response.appmanager.CheckAppResponse

/** Cached reply of the app check, with the time it arrived and whether its warning has been dealt with. */
class CheckAppCache(response: CheckAppResponse) : Payload<CheckAppResponse>(response) {

    /** Arrival time in ms since the epoch. */
    var timestamp: Long = 0

    private var handled = false

    fun isHandled(): Boolean = handled

    fun setHandled(handled: Boolean) {
        this.handled = handled
    }
}
