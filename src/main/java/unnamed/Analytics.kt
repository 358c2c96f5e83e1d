/*
 * Static helpers with no shared state: a Google Play services check that can show a resolution
 * dialog, app version and device name lookup, opening the terms page in a browser, and a check on
 * whether the trip assistant service runs in the foreground.
 */
package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import it.fenvivo.generic.services.TripAssistantService
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class Analytics {

	companion object {

		/**
		 * Metodo per eseguire il check se sono presenti i
		 * GooglePlayServices.
		 *
		 */
		fun checkPlayServices(activity: Activity?): Boolean {
			// Stays false when services are available and also when the error cannot be resolved
			// by the user; true only means an error dialog was shown.
			var retValue = false

			val inst = GoogleApiAvailability.getInstance()
			val f = inst.isGooglePlayServicesAvailable(activity)

			Logger.logDebug("GoogleApiAvailStatus", f.toString())
			if (f != ConnectionResult.SUCCESS && inst.isUserResolvableError(f)) {
				// 1234 is the request code the dialog's result comes back with to the activity.
				inst.getErrorDialog(activity, f, 1234).show()
				retValue = true
			}

			return retValue
		}

		/**
		 * Utility method to capitalize the first letter of each whitespace-separated word.
		 *
		 */
		private fun capitalizeWords(s: String): String {
			if (TextUtils.isEmpty(s)) {
				return s
			}

			val sb = StringBuilder()
			// Stays true until a letter is seen, so leading non-letters are passed over: "3rd gen"
			// becomes "3Rd Gen". Letters after the first are left as they are.
			var capitalizeNext = true
			for (c in s.toCharArray()) {
				if (capitalizeNext && Character.isLetter(c)) {
					sb.append(Character.toUpperCase(c))
					capitalizeNext = false
					continue
				}
				if (Character.isWhitespace(c)) {
					capitalizeNext = true
				}
				sb.append(c)
			}
			return sb.toString()
		}

		fun getAppVersion(ctx: Context): String {
			var info: PackageInfo? = null
			try {
				info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0)
			} catch (e: Exception) {
				Logger.logError(e)
			}
			// Falls back to "0" when the lookup throws or the package has no version name.
			return (info?.versionName ?: "0")
		}

		/** Opens the app's terms and conditions page in the browser (drawer Terms of service and Help). */
		fun open(activity: Activity) {
			try {
				activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/infos/app/terms_conditions/")))
			} catch (e: ActivityNotFoundException) {
				Logger.logError(e)
			}
		}

		/**
		 * Returns the consumer friendly device name
		 */
		fun getDeviceName(): String {
			val manufacturer: String = Build.MANUFACTURER
			val model: String = Build.MODEL
			// Case-sensitive prefix test; when the model already starts with the maker only the
			// model is shown, otherwise the maker is capitalized and the model is appended
			// unchanged.
			return if (model.startsWith(manufacturer)) {
				capitalizeWords(model)
			} else {
				capitalizeWords(manufacturer) + " " + model
			}
		}

		fun isTripServiceRunning(context: Context?): Boolean {
			val manager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false


			// Returns the foreground flag of the first entry matching the service class; false
			// when none matches or no ActivityManager is available.
			for (service in manager.getRunningServices(Int.MAX_VALUE)) {
				if (TripAssistantService::class.java.name == service.service.className) {
					return service.foreground
				}
			}
			return false
		}
	}
}
