/*
 * Builds the app-manager endpoint URLs: each property joins its path to a fixed base and passes
 * the result through ServerHosts.url on every read.
 */
package unnamed

class ApiUrls {
    companion object {
        val platformPath: String get() = buildUrl("apps/app_platform/current/")
        val alertsPath: String get() = buildUrl("apps/alerts/")
        val devicePath: String get() = buildUrl("devices/user_device/")
        val newsPath: String get() = buildUrl("apps/news/")

        private fun buildUrl(path: String): String {
            return ServerHosts.url("https://appmanager.example/api/v1/" + path)
        }
    }
}
