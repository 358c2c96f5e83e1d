package unnamed

import org.xms.g.maps.model.Cap

/** A round end of a line (the xms RoundCap), for PolylineOptions.startCap/endCap. */
class RoundCap : Cap("round")
