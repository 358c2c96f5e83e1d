package unnamed

class ApiUrls {
    companion object {
        /**
         * Each path is appended to a shared base URL. For example, "apps/alerts/" gives the base
         * followed by "apps/alerts/".
         */
        val platformPath: String = buildUrl("apps/app_platform/current/")
        val alertsPath: String = buildUrl("apps/alerts/")
        val devicePath: String = buildUrl("devices/user_device/")

        private fun buildUrl(path: String): String {
            return "https://appmanager.example/api/v1/" + path
        }
    }
}
