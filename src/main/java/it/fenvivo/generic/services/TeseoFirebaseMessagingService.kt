/*
 * Receives push messages and token refreshes. A message whose data holds a "content" key is handed
 * to the app as a sticky EventBus MapPayload. Any other message with a notification part is
 * rebuilt into a local notification; its color, channel, title, lights, sound and vibration come
 * from that part, with app fallbacks. A new token triggers a topic subscription and, when
 * AppStorage already holds a token, a device registration whose outcome is saved with the token as
 * TokenInfo.
 */
package it.fenvivo.generic.services

import android.app.NotificationManager
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import it.fenvivo.generic.R
import it.fenvivo.generic.rest.response.base.Response
import org.greenrobot.eventbus.EventBus
import org.xms.f.messaging.ExtensionMessagingService
import org.xms.f.messaging.RemoteMessage
import unnamed.Analytics
import unnamed.AppStorage
import unnamed.DeviceRegistrationRequest
import unnamed.TokenInfo
import unnamed.Logger
import unnamed.MapPayload
import unnamed.PermissionChecker
import unnamed.PushMessaging

class TeseoFirebaseMessagingService : ExtensionMessagingService() {

    companion object {
        const val TAG = "TeseoFirebaseMsS"
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Logger.log(TAG, "onMessageReceived")

        // Data messages with "content" skip the notification path entirely; postSticky keeps the
        // last MapPayload, so a subscriber that registers later still receives it.
        if (message.data.containsKey("content")) {
            EventBus.getDefault().postSticky(MapPayload(message.data))
        } else {
            // A message with neither "content" nor a notification part produces nothing.
            message.notification?.let { notification ->

                val color: String? = notification.color
                // An empty or missing color falls back to the hint color; a string parseColor
                // cannot read makes it throw.
                val notificationColor = if (color != null && color.isNotEmpty()) {
                    Color.parseColor(color)
                } else {
                    PermissionChecker.getColor(this, it.fenvivo.generic.R.color.color_hint)
                }

                val channelId =
                    message.notification?.channelId
                        ?: getString(it.fenvivo.generic.R.string.generic_channel_id)
                val notificationBuilder = NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(it.fenvivo.generic.R.drawable.ic_generic_notification)
                    .setContentTitle(
                        message.notification?.title
                            ?: getString(R.string.app_name)
                    )
                    .setColor(notificationColor)
                    .setContentText(message.notification?.body)
                    .setAutoCancel(!notification.sticky)
                // defaults accumulates NotificationCompat's DEFAULT_SOUND (1), DEFAULT_VIBRATE (2)
                // and DEFAULT_LIGHTS (4) bits, e.g. default sound plus default vibration gives 3;
                // each feature uses either its default bit or its explicit value, never both.
                var defaults = 0
                if (notification.defaultLightSettings){
                    // Default lights
                    defaults += 4
                }else{
                    // Lights
                    notification.lightSettings?.let {
                        // The three entries go to setLights as color, on time and off time.
                        notificationBuilder.setLights(it[0], it[1], it[2])
                    }
                }

                // A sound named "default" counts like the defaultSound flag; an empty sound string
                // sets no sound at all.
                if (notification.defaultSound || notification.sound=="default"){
                    // Default sound
                    defaults += 1
                }else{
                    // Sound
                    notification.sound?.let { sound ->
                        if (sound.isNotEmpty()) {
                            notificationBuilder.setSound(Uri.parse(sound))
                        }
                    }
                }

                if (notification.defaultVibrateSettings) {
                    // Default vibration
                    defaults += 2
                } else notification.vibrateTimings?.run {
                    notificationBuilder.setVibrate(this)
                }

                notificationBuilder.setDefaults(defaults)

                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // With a fixed id, each new notification replaces the previous one instead of
                // stacking.
                notificationManager.notify(123, notificationBuilder.build())
            }
        }
    }

    override fun onNewToken(token: String) {
            super.onNewToken(token)
            val TAG = "TeseoFirebaseMsS"
            Log.d(TAG, "Refreshed token")

            PushMessaging.getInstance(applicationContext).subscribeToTopic("Android.Teseo_ATPN")
            // Registration is tried only when AppStorage holds a token; a null or unsuccessful
            // response, like the no-token branch, saves the new token with registered = false.
            if(AppStorage.getInstance().hasToken()) {
                val req = DeviceRegistrationRequest(token, Analytics.getDeviceName(), this)
                val response: Response? = req.execute()
                if (response != null && response.isSuccess) {
                    AppStorage.getInstance().saveFirebaseTokenState(TokenInfo(token, registered = true))
                } else {
                    AppStorage.getInstance().saveFirebaseTokenState(TokenInfo(token, registered = false))
                }
            }else {
                AppStorage.getInstance().saveFirebaseTokenState(TokenInfo(token, registered = false))
            }
    }
}
