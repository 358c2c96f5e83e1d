package unnamed

/** EventBus event: the trip assistant was stopped from its notification, so the trip screen closes. */
class StopTripEvent
