/*
 * Declares only the listener through which a chosen shop is reported.
 */
package unnamed

/** The shop map's presenter: its listener hears which shop was chosen on the map. */
object MapPresenter {
    interface MapPresenterListener {
        fun onShopChosen(shop: Shop)
    }
}
