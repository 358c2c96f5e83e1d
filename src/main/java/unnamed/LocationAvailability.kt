package unnamed

/** Whether location fixes are currently available, as a location provider reports it. */
class LocationAvailability(val isLocationAvailable: Boolean)
