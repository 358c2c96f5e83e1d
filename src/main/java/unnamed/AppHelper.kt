/*
 * Gathers app-wide helpers: it starts the in-app news and Twitter screens, opens web pages and a
 * support e-mail chooser, and creates the anonymous id kept in AppStorage. initTwitter first makes
 * sure an anonymous id exists, then configures the Twitter SDK with the decoded key pair and the
 * shared executor from ThreadPoolHolder. Every launcher accepts a null context and then does
 * nothing. openUrl and sendSupportEmail also catch ActivityNotFoundException and only print its
 * stack trace, so a device with no matching app does not crash.
 */
package unnamed

import it.fenvivo.generic.R

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import it.fenvivo.generic.activities.NewsActivity
import it.fenvivo.generic.activities.TwitterActivity
import java.security.SecureRandom

object AppHelper {

    /** Same page the tracker conditions link to. */
    private const val PRIVACY_URL = "https://portal.example/infos/app/privacy/"

    @JvmField
    val twitterKey = Base64Decoder.decodeBase64("")
    @JvmField
    val twitterSecret = Base64Decoder.decodeBase64("")

    @JvmStatic
    fun initTwitter(application: Application) {
        // Runs before the SDK is set up, so an anonymous id is already stored by the time Twitter
        // is initialized.
        AppHelper.ensureSessionId()
        Twitter.initialize(
            TwitterConfig.Builder(application)
                .twitterAuthConfig(TwitterAuthConfig(twitterKey, twitterSecret))
                .executorService(ThreadPoolHolder.getExecutor())
                .debug(false)
                .build())
    }

    /**
     * The callback stays assigned until it is replaced or cleared. Nothing in this object invokes
     * it.
     */
    @JvmStatic
    var contextCallback: ((Context) -> Unit)? = null

    @JvmStatic
    fun ensureSessionId() {
        // Only an empty stored id triggers generation, so an existing id is kept on repeated
        // calls.
        if (AppStorage.getInstance().anonymousId.isEmpty())
            generateSessionId()
    }

    @JvmStatic
    fun openNews(context: Context?) {
        context?.startActivity(Intent(context, NewsActivity::class.java))
    }

    @JvmStatic
    fun openTwitter(context: Context?) {
        context?.startActivity(Intent(context, TwitterActivity::class.java))
    }

    /** Opens the privacy policy page in the browser. */
    @JvmStatic
    fun openPrivacy(context: Context?) {
        openUrl(context, PRIVACY_URL)
    }

    /** Opens the page with the app's source code in the browser. */
    @JvmStatic
    fun openGitHub(context: Context?) {
        // The URL comes from a string resource, so the context is needed to resolve it before
        // openUrl runs. A null context skips both steps.
        context?.let { openUrl(it, it.getString(R.string.source_code_url)) }
    }

    private fun openUrl(context: Context?, url: String) {
        if (context == null) return
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun sendSupportEmail(activity: Context?) {
        if (activity != null) {
            try {
                // The mailto URI carries only the recipient from resources. The subject is
                // attached separately as an extra, and the chooser lets the user pick the mail
                // app.
                val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", activity.getString(R.string.emailRecap), null))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.title_contacts))
                activity.startActivity(
                    Intent.createChooser(
                        emailIntent,
                        activity.getString(R.string.generic_send_email_text))
                )
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    // Stores a random 44-character identifier
    @JvmStatic
    fun generateSessionId() {
        // SecureRandom picks each of the 44 characters independently, using nextInt(62) for an
        // index from 0 to 61.
        val random = SecureRandom()
        val builder = StringBuilder(44)
        repeat(44) {
            builder.append(""[random.nextInt(62)])
        }
        // This is the value that ensureSessionId later checks for emptiness.
        AppStorage.getInstance().saveAnonymousId("" + builder)
    }

    /**
     * Always true, so callers never see this feature as disabled.
     */
    @JvmStatic
    fun isEnabled(): Boolean = true

    /**
     * Always null, so callers get no terms URL from this object.
     */
    @JvmStatic
    fun getTermsUrl(): String? = null

    @JvmStatic
    fun getSecondaryValue(): String? = null
}
