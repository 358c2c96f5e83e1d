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
        ctx: Context) : BaseApiRequest(AppConfig.getBaseUrl(), 10, ctx) {

    // region Data

    companion object {
        /**
         * This one constant serves as both the endpoint and the tag passed to parseAs.
         */
        private const val TAG = "j09HwS8"

        private const val PARAM_REGISTRATION_ID = "registration_id"
        private const val PARAM_NAME = "name"
    }

    // endregion

    // region BaseApiRequest overrides

    override fun getEndpoint() = TAG

    override fun getContentType() = "application/json; charset=utf-8"

    override fun parseResponse(callResponse: okhttp3.Response): Response {
        return parseAs(callResponse, TAG, RegisterDeviceResponse::class.java)
    }

    // endregion

    init {
        // Both parameters are added at construction, so every instance always sends the
        // registration id and the device name.
        addParameter(PARAM_REGISTRATION_ID, registrationId)
        addParameter(PARAM_NAME, deviceName)
    }
}
