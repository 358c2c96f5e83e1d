/*
 * Wraps an AlertsResponse as a Payload and adds a mutable selection flag.
 */
package unnamed

import it.fenvivo.generic.rest.response.appmanager.AlertsResponse

class AlertsResponseWrapper(response: AlertsResponse):
    Payload<AlertsResponse>(response) {

    var selected: Boolean = false

    fun setTimestamp(timestamp: Long) {}

}
