package unnamed

class ApiEndpoints {
    companion object {
        private val DomainURL = "https://accounts.service.example"

        private val VersionNumber = "v1"

        private fun baseUrl(): String {
            return DomainURL + "/api/" + VersionNumber + "/"
        }

        private fun makeUrl(prefixUrl: String): String {
            return baseUrl() + prefixUrl
        }

        /**
         * Each path ends in "/" and must not start with one, or the URL gets a double slash.
         */
        private fun buildUrl(path: String) = makeUrl(path)

        /**
         * These are computed once when the companion is first used, so changing the domain or
         * version later does not update them.
         */
        val requestAccessUrl = buildUrl("auth/request_access/")
        val authTokenUrl = buildUrl("auth/token/")
        val deleteAccountRequestUrl = buildUrl("accounts/account/delete-request/")
        val deleteAccountConfirmUrl = buildUrl("accounts/account/delete-confirm/")

        val changeEmailRequestUrl = buildUrl("accounts/email/change-request/")
        val changeEmailConfirmUrl = buildUrl("accounts/email/change-confirm/")

        val accountMeUrl = buildUrl("accounts/users/me/")
        val registerUrl = buildUrl("auth/register/")
        val convertAccountUrl = buildUrl("auth/convert_account/")
        val passwordResetUrl = buildUrl("auth/password/reset/")
        val passwordChangeUrl = buildUrl("auth/password/change/")
        val emailConfirmRequestUrl = buildUrl("accounts/email/confirm-request/")
        val emailSendConfirmUrl = buildUrl("auth/email/send_confirm/")
        val fbConvertTokenUrl = buildUrl("auth/facebook/convert_token/")
    }
}
