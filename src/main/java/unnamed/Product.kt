package unnamed

/** A ticket in the catalogue as the screens name it: the products/ model Ticket (a purchase's `product`). */
typealias Product = Ticket
