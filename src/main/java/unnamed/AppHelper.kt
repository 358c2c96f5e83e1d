package unnamed

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.twitter.sdk.android.core.TwitterAuthConfig
import it.fenvivo.generic.activities.NewsActivity
import it.fenvivo.generic.activities.TwitterActivity
import java.security.SecureRandom

object AppHelper {

    @JvmField
    val twitterKey = Base64Decoder.decodeBase64("")
    @JvmField
    val twitterSecret = Base64Decoder.decodeBase64("")

    @JvmStatic
    fun initTwitter(application: Application) {
        AppHelper.ensureSessionId()
        TwitterSetup.install(
            TwitterSetupConfig.SetupBuilder(application)
                .authConfig(TwitterAuthConfig(twitterKey, twitterSecret))
                .executorService(ThreadPoolHolder.executor)
                .debug(false)
                .build())
    }

    @JvmStatic
    var contextCallback: ((Context) -> Unit)? = null

    @JvmStatic
    fun ensureSessionId() {
        if (AppStorage.instance.getAnonymousId().isEmpty())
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

    @JvmStatic
    fun sendSupportEmail(activity: Context?) {
        if (activity != null) {
            try {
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
        val random = SecureRandom()
        val builder = StringBuilder(44)
        repeat(44) {
            builder.append(""[random.nextInt(62)])
        }
        AppStorage.instance.setAnonymousId("" + builder)
    }

    @JvmStatic
    fun isEnabled(): Boolean = true

    @JvmStatic
    fun getPrimaryValue(): String? = null

    @JvmStatic
    fun getSecondaryValue(): String? = null
}
