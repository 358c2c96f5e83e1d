/*
 * Keeps one Facebook Profile as a JSON string under a single key in private shared preferences,
 * and reads it back or removes it. The preferences come from the FacebookSdk application context
 * when the instance is created.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.facebook.FacebookSdk
import com.facebook.Profile
import org.json.JSONException
import org.json.JSONObject

class ProfileCache {
    private val sharedPreferences: SharedPreferences = FacebookSdk.getApplicationContext().getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE)

    fun clearCachedProfile() {
        sharedPreferences.edit().remove("com.facebook.ProfileManager.CachedProfile").apply()
    }

    /**
     * Returns null when no string is stored, and also when parsing throws JSONException; a bad
     * stored entry is left in place.
     */
    fun getCachedProfile(): Profile? = this.sharedPreferences.getString("com.facebook.ProfileManager.CachedProfile", null)?.let { profileString ->
        try {
            val profileJSON = JSONObject(profileString)
            Profile(profileJSON)
        } catch (e: JSONException) {
            null
        }
    }

    fun cacheProfile(profile: Profile) {
        // If the profile yields no JSON, nothing is written and any earlier cached profile stays.
        // apply() writes in the background.
        val profileJSON = profile.toJSONObject() ?: return
        this.sharedPreferences.edit().putString("com.facebook.ProfileManager.CachedProfile", profileJSON.toString()).apply()
    }

    companion object

}
