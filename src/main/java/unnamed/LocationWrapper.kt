/*
 * Wraps an Android Location in a Payload, passing it unchanged to the Payload constructor.
 */
package unnamed

import android.location.Location

class LocationWrapper(location: Location
) : Payload<Location>(location)
