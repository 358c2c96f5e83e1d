/*
 * Mutable holder: page starts at 1 and hasNext at false until the sender fills them in.
 */
package unnamed

/** EventBus event: one page of the user's purchases, split into the current and the expired list (null = not in this page's answer). */
class PurchasesEvent {
    var page: Int = 1
    var hasNext: Boolean = false
    var currentPurchases: ArrayList<Ticket2>? = null
    var expiredPurchases: ArrayList<Ticket2>? = null
}
