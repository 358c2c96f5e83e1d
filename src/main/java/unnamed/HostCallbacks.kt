/*
 * Default methods let any sheet implement this without overriding anything: the sheet is
 * dismissible, the session counts as valid while AppStorage holds a token, and logout, location
 * requests and title updates do nothing.
 */
package unnamed

/**
 * What a bottom sheet tells about itself and what a child page asks of the sheet hosting it: the
 * session state, logout, the location permission and the titles for the page shown. A sheet that
 * hosts no pages keeps the defaults.
 */
interface HostCallbacks {

    /** Whether back or a touch outside may close the sheet. */
    fun isDismissible(): Boolean = true

    fun isSessionValid(): Boolean = AppStorage.getInstance().hasToken()

    fun onLogout() {
    }

    /** Asks the host for the location that a page needs (and for the permission when it is missing). */
    fun requestHostAction() {
    }

    /** Shows the titles that belong to the page with this tag. */
    fun updateTitles(childTag: String) {
    }
}
