/*
 * Builds the account and auth endpoint URLs. Each one is the domain plus "/api/v1/", passed
 * through ServerHosts.url, followed by a fixed relative path.
 */
package unnamed

class ApiEndpoints {
    companion object {
        private val DomainURL = "https://accounts.service.example"

        private val VersionNumber = "v1"

        private fun baseUrl(): String {
            // The base ends in a slash, so relative paths must not start with one. For example,
            // "auth/token/" yields the ServerHosts result for the domain + "/api/v1/", then
            // "auth/token/". All paths here also end in a slash.
            return ServerHosts.url(DomainURL + "/api/" + VersionNumber + "/")
        }

        private fun makeUrl(prefixUrl: String): String {
            return baseUrl() + prefixUrl
        }

        /**
         * Only forwards to makeUrl; every public property goes through it.
         */
        private fun buildUrl(path: String) = makeUrl(path)

        /**
         * These are built on every read, so the server setting (ServerHosts) applies as soon as
         * it is set.
         */
        val requestAccessUrl get() = buildUrl("auth/request_access/")
        val authTokenUrl get() = buildUrl("auth/token/")
        val deleteAccountRequestUrl get() = buildUrl("accounts/account/delete-request/")
        val deleteAccountConfirmUrl get() = buildUrl("accounts/account/delete-confirm/")

        val changeEmailRequestUrl get() = buildUrl("accounts/email/change-request/")
        val changeEmailConfirmUrl get() = buildUrl("accounts/email/change-confirm/")

        val accountMeUrl get() = buildUrl("accounts/users/me/")
        val registerUrl get() = buildUrl("auth/register/")
        val convertAccountUrl get() = buildUrl("auth/convert_account/")
        val passwordResetUrl get() = buildUrl("auth/password/reset/")
        val passwordChangeUrl get() = buildUrl("auth/password/change/")
        val emailConfirmRequestUrl get() = buildUrl("accounts/email/confirm-request/")
        val emailSendConfirmUrl get() = buildUrl("auth/email/send_confirm/")
        val fbConvertTokenUrl get() = buildUrl("auth/facebook/convert_token/")
    }
}
