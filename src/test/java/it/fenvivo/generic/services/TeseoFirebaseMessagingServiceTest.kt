/*
 * Calls the app's messaging service directly with RemoteMessage objects and new tokens, then
 * checks what reaches the user and the app manager server. The servers and the service are fields,
 * so every test gets fresh ones. A data message must open an InfoDialogFragment over a running
 * MainActivity, with its action leading to a tab. A message with a notification part must be
 * posted to NotificationManager. A new token must reach the app manager only once a login token is
 * saved.
 */
package it.fenvivo.generic.services

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.MainActivity
import it.fenvivo.generic.rest.response.accounts.TokenResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.xms.f.messaging.RemoteMessage
import unnamed.Analytics
import unnamed.AppStorage
import unnamed.InfoDialogFragment
import unnamed.LoginRequest
import unnamed.standins.context
import unnamed.standins.run
import unnamed.standins.standIns

/** Push messages and the push token (TeseoFirebaseMessagingService): the in-app dialog, the notification, the token sent to the app manager. */
@RunWith(RobolectricTestRunner::class)
class TeseoFirebaseMessagingServiceTest {
    /**
     * standIns() runs as a field initialiser, before the service below is built, and gives the
     * servers whose appManager the token test reads.
     */
    private val servers = standIns()
    /**
     * create() runs onCreate; from then on the service's methods are called directly, with no
     * binding.
     */
    private val service = Robolectric.buildService(TeseoFirebaseMessagingService::class.java).create().get()

    @Test
    fun dataMessageShowsItsDialogWithItsOneAction() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The content key holds the dialog as JSON: a title, an HTML description and one action
        // that opens the routes screen.
        service.onMessageReceived(RemoteMessage(mapOf("content" to """{"title": "Sciopero venerdì",
            "description": "Dalle <b>9</b> alle 17", "actions": [{"text": "Vedi le linee", "action_type": "open_screen",
            "args": {"screen_id": "routes"}}]}"""), null))
        // Runs what the service posted to the main looper, among it the dialog's fragment
        // transaction.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<InfoDialogFragment>().single().requireView()
        assertEquals("Sciopero venerdì", dialog.findViewById<TextView>(R.id.tbTitle).text.toString())
        // The description's HTML tags are applied, not shown: the text reads without them.
        assertEquals("Dalle 9 alle 17", dialog.findViewById<TextView>(R.id.tvContent).text.toString())
        // With a single action only the primary button shows; the secondary one stays gone.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btSecondaryAction).visibility)
        val action = dialog.findViewById<TextView>(R.id.btPrimaryAction)
        assertEquals(View.VISIBLE to "Vedi le linee", action.visibility to action.text.toString())

        // The routes action must close the dialog and select the Lines tab.
        action.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.fragments.none { it is InfoDialogFragment })
        assertEquals(R.id.itemLines, main.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId)
    }

    @Test
    fun notificationMessageIsNotified() {
        service.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("Sciopero", "Venerdì dalle 9",
            null, null, null, false, true, true, true, null, null)))
        // Exactly one notification is posted, with the message's title and body.
        val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Sciopero" to "Venerdì dalle 9", shadowOf(posted).contentTitle.toString() to shadowOf(posted).contentText.toString())
    }

    @Test
    fun newTokenIsSentOnlyWithASession() {
        val storage = AppStorage.getInstance()
        // Without a saved login the token is stored as not registered, and the app manager holds
        // no registration for the anonymous id.
        service.onNewToken("token-1")
        assertEquals("token-1" to false, storage.getFirebaseTokenState()!!.let { it.token to it.registered })
        assertNull(servers.appManager.registrationOf(storage.anonymousId))

        // A login against the servers gives the session token that the service needs in order to
        // send the token.
        storage.saveToken(run<TokenResponse>(LoginRequest("anna.rossi@example.org", "tramonto-42", context)))
        service.onNewToken("token-2")
        // With a session, the token is sent at once: it is stored as registered, and the app
        // manager holds it together with the device name.
        assertEquals("token-2" to true, storage.getFirebaseTokenState()!!.let { it.token to it.registered })
        assertEquals("token-2" to Analytics.getDeviceName(), servers.appManager.registrationOf(storage.anonymousId))
    }
}
