package unnamed

/** An invoice of a purchase, as the ticketing backend returns it under "data"; the app passes it on as a whole. */
class Invoice
