/*
 * Builds endpoint URLs for the tracking and rewards API by appending a relative path to a fixed
 * base and passing the result through ServerHosts.url. Collection URLs are exposed as properties.
 * Per-item URLs are built by putting an id into the %s slot of the string that apiUrl returns.
 */
package unnamed

public class ApiUrls2 {
    companion object {
        private const val baseUrl = "https://api.example/api/v1/"

        /**
         * These are custom getters, so each read calls apiUrl again instead of reusing a stored
         * value.
         */
        public val travelRecordBase get() = apiUrl("tracking/travel_record/")
        public val prizesBase get() = apiUrl("rewards/prizes/")
        public val walletsBase get() = apiUrl("tracking/wallets/me/")
        public val userActivityBase get() = apiUrl("tracking/user_activity/")

        private fun apiUrl(path: String) = ServerHosts.url(baseUrl + path)

        fun registerPositionUrl(userActivityId: String): String {
            return String.format(
                apiUrl("tracking/travel_record/%s/register_position/"),
                userActivityId
            )
        }

        fun endTravelRecordUrl(travelRecordId: String): String {
            return String.format(
                apiUrl("tracking/travel_record/%s/end/"),
                travelRecordId
            )
        }

        fun endUserActivityUrl(userActivityId: String): String {
            return String.format(
                apiUrl("tracking/user_activity/%s/end/"),
                userActivityId
            )
        }

        fun requestRewardUrl(rewardId: String): String {
            return String.format(
                apiUrl("rewards/prizes/%s/request_reward/"),
                rewardId
            )
        }

    }

}
