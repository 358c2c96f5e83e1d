package unnamed

import android.content.Context
import it.fenvivo.generic.rest.response.appmanager.RegisterDeviceResponse
import it.fenvivo.generic.rest.response.base.Response

/**
 * Register Device Request
 */
class DeviceRegistrationRequest(
        registrationId: String,
        deviceName: String,
        ctx: Context) : ApiRequest(ApiUrls.devicePath, 10, ctx) {

    // region Data

    companion object {
        /**
         * This one constant serves as both the task tag and the tag passed to parseResponse.
         */
        private const val TAG = "j09HwS8"

        private const val PARAM_REGISTRATION_ID = "registration_id"
        private const val PARAM_NAME = "name"
    }

    // endregion

    // region ApiRequest overrides

    override fun getTaskTag() = TAG

    override val contentType: String get() = "application/json; charset=utf-8"

    override fun handleResponse(callResponse: okhttp3.Response?): Response? {
        return parseResponse(callResponse!!, TAG, RegisterDeviceResponse::class.java)
    }

    // endregion

    init {
        // Both parameters are added at construction, so every instance always sends the
        // registration id and the device name.
        putString(PARAM_REGISTRATION_ID, registrationId)
        putString(PARAM_NAME, deviceName)
    }
}
