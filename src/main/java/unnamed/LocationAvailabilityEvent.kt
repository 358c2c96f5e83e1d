/*
 * Wraps a LocationAvailability value in a Payload, adding no behaviour.
 */
package unnamed

class LocationAvailabilityEvent(locationAvailability: LocationAvailability) :
    Payload<LocationAvailability>(locationAvailability)
