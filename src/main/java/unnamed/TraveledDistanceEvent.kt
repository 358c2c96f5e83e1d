package unnamed

/** EventBus event: the distance travelled on the followed trip changed. */
class TraveledDistanceEvent
