package unnamed

/** A bought ticket as the screens name it: the purchases/ model Ticket2 (GetPurchaseResponse and PurchasesResponse read it). */
typealias Purchase = Ticket2
