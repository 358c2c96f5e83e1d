// Stand-in for org.xms.f.messaging.ExtensionMessagingService (HMS/GMS converter layer over the Firebase/HMS push
// service, not served): a plain Service whose two hooks the host calls with a message or a new token.
package org.xms.f.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ExtensionMessagingService extends Service {

    /** Called for each push message delivered to the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the push token of the app is created or refreshed. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
