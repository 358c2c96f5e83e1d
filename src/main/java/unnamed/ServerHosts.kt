/*
 * Redirects full server URLs onto an optional base that is read from the preferences on every
 * call, so changing the setting takes effect on the next URL built.
 */
package unnamed

/**
 * The app's one server setting: the preference [PREFS_KEY_SERVER_BASE] in AppStorage's preferences.
 * Empty (the default) keeps every server URL on the app's own hosts. Set to a base such as
 * "http://127.0.0.1:8080", every URL "https://<host>/<path>" is sent to "<base>/<host>/<path>"
 * instead (the stand-in servers answer there). The URL holders read it each time they build a URL.
 */
object ServerHosts {
    const val PREFS_KEY_SERVER_BASE = "key_server_base"

    fun url(url: String): String {
        // Until AppStorage holds a context, URLs pass through unchanged.
        val ctx = AppStorage.getInstance().ctx ?: return url
        val base = AppStorage.Preferences.readString(PREFS_KEY_SERVER_BASE, ctx = ctx)
        // All trailing slashes of the base are trimmed before exactly one is added. A URL without
        // "://" is appended whole, because substringAfter returns the full string when the
        // delimiter is missing.
        return if (base.isEmpty()) url else base.trimEnd('/') + "/" + url.substringAfter("://")
    }
}
