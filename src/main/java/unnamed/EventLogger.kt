/*
 * Wraps EventLoggerImpl. Each instance forwards logging and flushing to its own delegate, built
 * from the constructor's context, application id and access token. The static companion functions
 * instead call EventLoggerImpl's class-level functions for setup, app activation, global flushing,
 * device id and flush behaviour.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.AccessToken

class EventLogger(context: Context, applicationId: String?, accessToken: AccessToken?) {

    /**
     * Every instance call goes through this one delegate, which is created along with the wrapper.
     */
    private val impl = EventLoggerImpl(context, applicationId, accessToken)

    companion object {

        @JvmStatic
        fun newLogger(context: Context) = EventLogger(context, null, null)

        @JvmStatic
        fun getSdkVersion() = SdkInfo.getVersion()

        @JvmStatic
        fun getDeviceId(context: Context) = EventLoggerImpl.getDeviceId(context)

        @JvmStatic
        fun initialize(context: Context, applicationId: String?) = EventLoggerImpl.initialize(context, applicationId)

        @JvmStatic
        fun activateApp(application: Application, applicationId: String?) {
            EventLoggerImpl.activateApp(application, applicationId)
        }

        @JvmStatic
        fun flushAll() = EventLoggerImpl.flush()

        @JvmStatic
        fun getFlushBehavior() = EventLoggerImpl.getFlushBehavior()

    }

    enum class FlushBehavior {
        AUTO,

        EXPLICIT_ONLY
    }

    fun logEvent(eventName: String?, parameters: Bundle?) {
        impl.logEvent(eventName, parameters)
    }

    fun flush() {
        impl.flush()
    }

}
