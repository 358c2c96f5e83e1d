/*
 * Keeps app-wide state behind one AppStorage instance. Some values live only in memory, while
 * others are read from and written to SharedPreferences through the nested Preferences helper, and
 * app configuration is parsed from JSON. initialize must run once with the Application before
 * getInstance is used, and most accessors dereference ctx, which comes from a weak reference to
 * the application context. The token, tracking consent and configuration are cached in fields and
 * loaded lazily the first time they are read. Configuration comes from a cached JSON string if one
 * was saved, otherwise from the bundled raw config resource, and several boolean flags also fall
 * back to that resource key by key.
 */
package unnamed

import android.app.Application
import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import it.fenvivo.generic.R
import it.fenvivo.generic.rest.response.accounts.TokenResponse
import it.fenvivo.generic.utils.GsonWrapper
import java.lang.ref.WeakReference
import java.lang.reflect.Type

/**
 * The constructor is private and the init block throws if an instance already exists, so instances
 * are obtained through initialize in the companion.
 */
class AppStorage private constructor(context: Context) {

    /**
     * Held only in memory, so it is lost when the process ends; the private setter leaves saveUser
     * and clearUser as the only ways to change it from outside.
     */
    var user: Contact? = null
        private set

    fun saveUser(user: Contact) {
        this.user = user
    }

    @Volatile
    private var token: UserProfile? = null

    /**
     * Loads lazily: the first call that finds the field null parses the stored JSON with Gson. If
     * nothing is stored, readString returns an empty string, the field stays null, and every later
     * call reads preferences again.
     */
    fun getToken(): UserProfile? {
        if (token == null) {
            ctx!!.let {
                val saved = Preferences.readString(PREFS_KEY_TOKEN_CREDENTIALS, ctx = it)
                if (saved.isNotEmpty()) {
                    token = GsonWrapper.getOrCreateGson().fromJson(saved, UserProfile::class.java)
                }
            }
        }
        return token
    }

    /**
     * Null until loadConfigs or saveTeseoConfigs assigns it; accessors call loadConfigs first and
     * then dereference it with !!.
     */
    @Volatile
    private var configs: JsonObject? = null

    /**
     * Three states: null means no choice is stored. The getter reads the stored value only when
     * the key exists, because readBoolean would otherwise return its false default and turn "never
     * asked" into "declined".
     */
    var trackingConsent: Boolean? = null
        get() {
            if (field == null) {
                ctx!!.let {
                    if (Preferences.hasKey(PREFS_KEY_WANT_BE_TRACKED, ctx = it, prefsName = PREFS_NAME_SCHWU)) {
                        field = Preferences.readBoolean(PREFS_KEY_WANT_BE_TRACKED, ctx = it, prefsName = PREFS_NAME_SCHWU)
                    }
                }
            }
            return field

        }
        set(value) {
            // Memory and storage are kept in step: assigning null removes the key, so a later read
            // of a missing key still yields null and not false.
            field = value
            when (value) {
                null -> ctx!!.let {
                    Preferences.removeKey(PREFS_KEY_WANT_BE_TRACKED, ctx = it, prefsName = PREFS_NAME_SCHWU)
                }
                else -> ctx!!.let {
                    Preferences.writeBoolean(PREFS_KEY_WANT_BE_TRACKED, value, ctx = it, prefsName = PREFS_NAME_SCHWU)
                }
            }
        }

    /**
     * Flag temporaneo tenuto solo in memoria, non salvato nelle preferenze
     */
    var flag = false

    /**
     * Read from preferences on each access; the default of true applies when the key was never
     * written.
     */
    val isAssistantVolumeOn: Boolean get() =
        ctx!!.let {
            Preferences.readBoolean(PREFS_KEY_ASSISTANT_VOLUME, default = true, ctx = it, prefsName = PREFS_NAME_SCHWU)
        }

    /**
     * Resolution order: the active configuration, then the same key in the bundled config
     * resource, then true. For example, if the cached configuration lacks "single_vendor" and the
     * resource has false, the result is false. The resource is read and parsed again on each call
     * that reaches the fallback.
     */
    val isSingleVendor: Boolean get() {
        loadConfigs()
        return configs!!.get("single_vendor")?.asBoolean ?: ctx!!.let {
            JsonParser.parseString(readRawResource(it, R.raw.config)).asJsonObject.get("single_vendor")?.asBoolean
        } ?: true
    }

    /**
     * Returns false until markMandatoryLoginSeen has written true.
     */
    fun isManadatoryLoginSeen(): Boolean {
        return ctx!!.let { Preferences.readBoolean(PREFS_KEY_MANDATORY_LOGIN_SEEN, ctx = it, prefsName = PREFS_NAME_SCHWU) }
    }
    fun isRememberPlannerOptions() = ctx!!.let { Preferences.readBoolean(PREFS_KEY_REMEMBER_PLANNER_OPTIONS, ctx = it, prefsName = PREFS_NAME_SCHWU)}
    fun isFavouritesStopsSync() = ctx!!.let { Preferences.readBoolean(PREFS_KEY_FAVOURITES_SYNC, ctx = it, prefsName = PREFS_NAME_SCHWU)}

    fun clearUser() {
        user = null
    }

    /**
     * Both the field and the stored copy are cleared; clearing only the field would let the next
     * getToken reload the old token from preferences.
     */
    fun clearToken() {
        token = null
        ctx!!.let {
            Preferences.removeKey(PREFS_KEY_TOKEN_CREDENTIALS, ctx = it, prefsName = PREFS_NAME_SCHWU)
        }
    }

    fun markMandatoryLoginSeen() = ctx!!.let { Preferences.writeBoolean(PREFS_KEY_MANDATORY_LOGIN_SEEN, true, ctx = it, prefsName = PREFS_NAME_SCHWU) }

    fun setAssistantVolumOn(value: Boolean) = ctx!!.let { Preferences.writeBoolean(PREFS_KEY_ASSISTANT_VOLUME, value, ctx = it,prefsName = PREFS_NAME_SCHWU)}
    fun setRememberPlannerOptions(value: Boolean) = ctx!!.let { Preferences.writeBoolean(PREFS_KEY_REMEMBER_PLANNER_OPTIONS, value, ctx = it,prefsName = PREFS_NAME_SCHWU) }
    fun setFavouritesStopsSync(value: Boolean = true) = ctx!!.let { Preferences.writeBoolean(PREFS_KEY_FAVOURITES_SYNC, value, ctx = it,prefsName = PREFS_NAME_SCHWU) }

    /**
     * The keys below are shared by the instance accessors; omitting prefsName in a Preferences
     * call selects the file named by PREFS_NAME_SCHWU.
     */
    companion object {

        const val PREFS_KEY_ASSISTANT_VOLUME = "key_assistant_volume_on"
        const val PREFS_KEY_MANDATORY_LOGIN_SEEN = "key_mandatory_login_seen"
        const val PREFS_KEY_REMEMBER_PLANNER_OPTIONS = "key.planner.remember_options"
        const val PREFS_KEY_FAVOURITES_SYNC = "key_favourites_stops_sync"
        const val PREFS_KEY_ANONYMOUS_ID = "key_anonymous_id"
        const val PREFS_KEY_MAX_LAST_CROWD = "key_last_crowd_reports"

        const val PREFS_NAME_SCHWU = "prefs"
        const val PREFS_KEY_PREFERRED_MODES = "key.planner.preferred_modes"
        const val PREFS_KEY_PREFERRED_WAY = "key.planner.preferred_way"

        const val PREFS_KEY_WANT_BE_TRACKED = "want_be_tracked"
        const val PREFS_KEY_OVERLAY_WINDOW_REQUESTED = "key_overlay_window_requested"
        const val PREFS_KEY_TOKEN_CREDENTIALS = "token"
        const val PREFS_KEY_CACHED_CONFIGURATION = "key_teseo_configs"
        const val PREFS_KEY_ONBOARDING_SEEN = "key_onboarding_seen"

        const val PREFS_FIREBASE_MESSAGING_TOKEN = "key_firebase_token_state"

        const val PREFS_KEY_RECENT_STOPS = "key_recent_stops"
        const val PREFS_KEY_RECENT_TICKET_SEARCHES = "key_recent_ticket_searches"

        @Volatile
        private var instance: AppStorage? = null

        /**
         * Throws instead of creating the instance, because construction needs the Application,
         * which only initialize receives.
         */
        fun getInstance(): AppStorage {
            if (instance == null) synchronized(AppStorage::class.java) {
                if (instance == null) throw RuntimeException("Storage not initalized, please call init!!")
            }
            return instance!!
        }

        /**
         * Double-checked locking on the class object: later calls return the existing instance and
         * ignore the application they pass.
         */
        fun initialize(application: Application): AppStorage {
            if (instance == null) {
                synchronized(AppStorage::class.java) {
                    if (instance == null) {
                        instance = AppStorage(application)
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Overwrites the whole stored list with its JSON form.
     */
    private fun saveLastCrowdReports(value:ArrayList<Trip>) {
        Preferences.writeString(PREFS_KEY_MAX_LAST_CROWD, toJson(value), ctx!!)
    }

    /**
     * Keeps the newest report first and at most five. For example, with five stored, inserting at
     * index 0 makes six, and removeLast drops the oldest. Callers must opt in to the
     * ExperimentalStdlibApi annotation.
     */
    @ExperimentalStdlibApi
    fun addCrowdReport(report:Trip) {
        val newList = ArrayList(getLastCrowdReports())
        newList.add(0, report)
        if (newList.size > 5) newList.removeLast()
        saveLastCrowdReports(newList)
    }

    /**
     * A missing key yields an empty string and a fresh empty list. The TypeToken keeps the generic
     * element type so that Gson builds Trip objects and not plain maps.
     */
    fun getLastCrowdReports(): ArrayList<Trip> {
        val saved = Preferences.readString(PREFS_KEY_MAX_LAST_CROWD, ctx!!)
        if (saved.isEmpty()) return ArrayList()
        val type = object : TypeToken<ArrayList<Trip>>() {}.type
        return fromJsonType<ArrayList<Trip>>(saved, type)
    }

    /**
     * No prefsName is passed, so the default file is used, the same one the other flags use.
     */
    fun setOnboardingSeen(value:Boolean) {
        ctx!!.let {
            Preferences.writeBoolean(PREFS_KEY_ONBOARDING_SEEN, value, ctx = it)
        }
    }

    fun saveFirebaseTokenState(state: TokenInfo) {
        Preferences.writeString(PREFS_FIREBASE_MESSAGING_TOKEN, toJson(state), ctx!!)
    }

    fun setOverlayWindowRequested(value: Boolean) {
        ctx!!.let {
            Preferences.writeBoolean(PREFS_KEY_OVERLAY_WINDOW_REQUESTED,value,ctx=it)
        }
    }

    /**
     * Returns null when no state has been saved.
     */
    fun getFirebaseTokenState(): TokenInfo? {
        val saved = Preferences.readString(PREFS_FIREBASE_MESSAGING_TOKEN, ctx!!)
        if (saved.isEmpty()) return null
        return fromJson(saved, TokenInfo::class.java)
    }

    fun isOnboardingSeen() = ctx!!.let {
        Preferences.readBoolean(PREFS_KEY_ONBOARDING_SEEN,ctx=it)
    }

    /**
     * Calling this can trigger the lazy load in getToken, so it may read preferences.
     */
    fun hasToken(): Boolean {
        return getToken() != null
    }

    /**
     * True only when both the token key and the device secret key exist in the separate
     * authentication preferences file; only their presence is checked, not their values.
     */
    fun hasCredentials(): Boolean {
        return ctx!!.let {
            Preferences.hasKey("biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION_TOKEN",
                ctx = it,
                prefsName = "biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION") &&
                    Preferences.hasKey("biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION_SECRET_ID_DEVICE",
                    ctx = it,
                    prefsName = "biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION")
        }
    }

    /**
     * Removes four keys from that separate authentication file, each with its own apply().
     */
    fun clearAuthentication() {
        ctx!!.let {
            Preferences.removeKey("biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION_EMAIL",
                ctx = it,
                prefsName = "biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION")
        }
        ctx!!.let {
            Preferences.removeKey("biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION_SECRET_ID_DEVICE",
                ctx = it,
                prefsName = "biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION")
        }
        ctx!!.let {
            Preferences.removeKey("biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION_TOKEN",
                ctx = it,
                prefsName = "biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION")
        }
        ctx!!.let {
            Preferences.removeKey("biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION_TOBE",
                ctx = it,
                prefsName = "biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION")
        }
    }

    /**
     * Has no fallback: if the active configuration lacks "agency_id", get returns null and
     * asString throws.
     */
    val agencyId: String get() {
        loadConfigs()
        return configs!!.get("agency_id").asString
    }

    val agencyGroup: String get() {
        loadConfigs()
        return configs!!.get("agency_group").asString
    }

    /**
     * Same resolution as isSingleVendor, but the final default is false.
     */
    fun usesGsPlaces(): Boolean {
        loadConfigs()
        return configs!!.get("uses_gs_places")?.asBoolean ?: ctx!!.let {
            JsonParser.parseString(readRawResource(it, R.raw.config)).asJsonObject.get("uses_gs_places")?.asBoolean
        } ?: false
    }

    val showPlannerOptions: Boolean get() {
        loadConfigs()
        return configs!!.get("show_planner_options")?.asBoolean ?: ctx!!.let {
            JsonParser.parseString(readRawResource(it, R.raw.config)).asJsonObject.get("show_planner_options")?.asBoolean
        } ?: false
    }

    val showFourthTab: Boolean get() {
        loadConfigs()
        return configs!!.get("show_fourth_tab")?.asBoolean ?: ctx!!.let {
            JsonParser.parseString(readRawResource(it, R.raw.config)).asJsonObject.get("show_fourth_tab")?.asBoolean
        } ?: false
    }

    val hasRouteTypes: Boolean get() {
        loadConfigs()
        return configs!!.get("has_route_types")?.asBoolean ?: ctx!!.let {
            JsonParser.parseString(readRawResource(it, R.raw.config)).asJsonObject.get("has_route_types")?.asBoolean
        } ?: false
    }

    val hasPushNotifications: Boolean get() {
        loadConfigs()
        return configs!!.get("has_push_notifications")?.asBoolean ?: ctx!!.let {
            JsonParser.parseString(readRawResource(it, R.raw.config)).asJsonObject.get("has_push_notifications")?.asBoolean
        } ?: false
    }

    /**
     * Falls back to the bundled resource and then to true.
     */
    val isShowProductsList: Boolean get() {
        loadConfigs()
        return configs!!.get("show_products_list")?.asBoolean ?: ctx!!.let {
            JsonParser.parseString(readRawResource(it, R.raw.config)).asJsonObject.get("show_products_list")?.asBoolean
        } ?: true
    }

    /**
     * Falls back to the bundled resource and then to true.
     */
    val isTicketsTripBased: Boolean get() {
        loadConfigs()
        return configs!!.get("tickets_trip_based")?.asBoolean ?: ctx!!.let {
            JsonParser.parseString(readRawResource(it, R.raw.config)).asJsonObject.get("tickets_trip_based")?.asBoolean
        } ?: true
    }

    /**
     * Defaults to false until setOverlayWindowRequested writes a value.
     */
    val isOverlayWindowRequested: Boolean get() = ctx!!.let {
        Preferences.readBoolean(PREFS_KEY_OVERLAY_WINDOW_REQUESTED,ctx=it)
    }

    fun clearFavouritesSyncKey() {
        ctx!!.let {
            Preferences.removeKey(PREFS_KEY_FAVOURITES_SYNC, ctx = it, prefsName = PREFS_NAME_SCHWU)
        }
    }

    fun saveAnonymousId(value: String) {
        ctx!!.let {
            Preferences.writeString(PREFS_KEY_ANONYMOUS_ID, value, ctx = it, prefsName = PREFS_NAME_SCHWU)
        }
    }

    /**
     * Returns an empty string when saveAnonymousId has never run.
     */
    val anonymousId: String get() {
        return ctx!!.let {
            Preferences.readString(PREFS_KEY_ANONYMOUS_ID, ctx = it)
        }
    }

    /**
     * The application context lives as long as the process, but if the reference were cleared, ctx
     * would be null and each ctx!! would throw.
     */
    private var appContext: WeakReference<Context>?

    val ctx: Context?
        get() = appContext?.get()

    /**
     * Takes applicationContext, so the Activity or other context that was passed in is not
     * retained. The check relies on instance being assigned only after construction finishes.
     */
    init {

        if (instance != null) throw RuntimeException("Oggetto già inizializzato. Chiamare il metodo getInstance per ottenerlo")
        this.appContext = WeakReference(context.applicationContext)
    }

    /**
     * A null argument is ignored. Saving and loading lock on the same object, so a save cannot
     * interleave with a first load.
     */
    fun saveTeseoConfigs(configs: String?) {
        if (configs == null) return
        synchronized(this) {
            try {
                ctx!!.let {
                    // The string is parsed before it is written, so text that is not a JSON object
                    // is never stored for loadConfigs to parse on the next cold start.
                    this.configs = JsonParser.parseString(configs).asJsonObject
                    Preferences.writeString(PREFS_KEY_CACHED_CONFIGURATION, configs, ctx = it, prefsName = PREFS_NAME_SCHWU)
                }
            } catch (ex: Exception) {
                // Invalid JSON, a non-object value or a missing ctx is logged and swallowed, which
                // leaves the previous configuration in memory and in storage.
                Logger.logException(ex)
            }
        }
    }

    /**
     * Double-checked on this. Once configs is set, it is never reloaded from storage; later saves
     * update the field directly. A cached string that fails to parse throws to the caller.
     */
    fun loadConfigs() {
        if (configs == null) {
            synchronized(this) {
                if (configs == null) {
                    ctx!!.let {
                        // Usa la configurazione salvata, altrimenti quella inclusa nelle risorse
                        val mem = Preferences.readString(PREFS_KEY_CACHED_CONFIGURATION, ctx = it)
                        if (mem.isEmpty()) {
                            configs = JsonParser.parseString(readRawResource(ctx!!, R.raw.config)).asJsonObject
                        }
                        else {
                            configs = JsonParser.parseString(mem).asJsonObject
                        }
                    }
                }
            }
        }
    }

    /**
     * No fallback: the key must be present in the active configuration.
     */
    val googlePlacesBounds: String get() {
        loadConfigs()
        return configs!!.get("google_places_bounds").asString
    }

    /**
     * Returns 10 when the key is absent from the active configuration.
     */
    fun getBusFetchFrequency(): Int {
        loadConfigs()
        return configs!!.get("bus_fetch_frequency")?.asInt ?: 10
    }

    /**
     * The first value is the device secret id and the second is the token; either one is an empty
     * string when missing.
     */
    val authenticationCredentials: Pair<String, String> get() {
        return Pair(
            Preferences.readString("biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION_SECRET_ID_DEVICE", ctx = ctx!!, prefsName = "biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION"),
            Preferences.readString("biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION_TOKEN", ctx = ctx!!, prefsName = "biz.zetesis.smarticket.authentication.AuthenticationManager.PREFERENCE_AUTHENTICATION")
        )
    }

    /**
     * readInt returns -1 for a missing key, which is mapped to 1. A fresh install reads 1; after
     * writing 3 it reads 3. A stored -1 also reads as 1.
     */
    var preferredWay: Int get() = ctx!!.let {
        val saved = Preferences.readInt(PREFS_KEY_PREFERRED_WAY, ctx = it)
        if (saved == -1) 1 else saved
    }
    set(value) {
       ctx!!.let {
           Preferences.writeInt(PREFS_KEY_PREFERRED_WAY, value, ctx = it)
       }
    }

    /**
     * Returns 100 when the key is absent.
     */
    val validPurchasesPageSize: Int get() {
        loadConfigs()
        return configs!!.get("valid_purchases_page_size")?.asInt ?: 100
    }

    /**
     * As with preferredWay, the -1 sentinel for a missing key is mapped to a default, here 2.
     */
    var preferredModes: Int get() = ctx!!.let {
        val saved = Preferences.readInt(PREFS_KEY_PREFERRED_MODES, ctx = it)
        if (saved == -1) 2 else saved
    }
        set(value) {
            ctx!!.let {
                Preferences.writeInt(PREFS_KEY_PREFERRED_MODES, value, ctx = it)
            }
        }



    /**
     * A stateless helper: each call fetches the named SharedPreferences in private mode. Writes
     * use apply(), which updates the in-memory copy immediately and persists it to disk
     * asynchronously.
     */
    class Preferences {
        companion object {
            fun hasKey(
                key: String,
                ctx: Context,
                prefsName: String = AppStorage.PREFS_NAME_SCHWU,
            ): Boolean {
                val pref = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                return pref.contains(key)
            }

            fun removeKey(key: String, ctx: Context, prefsName: String = AppStorage.PREFS_NAME_SCHWU) {
                val pref = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                val editor = pref.edit()
                editor.remove(key)
                editor.apply()
            }

            fun readBoolean(
                key: String,
                ctx: Context,
                default: Boolean = false,
                prefsName: String = AppStorage.PREFS_NAME_SCHWU,
            ): Boolean {
                val pref = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                return pref.getBoolean(key, default)
            }

            fun readString(
                key: String,
                ctx: Context,
                prefsName: String = AppStorage.PREFS_NAME_SCHWU,
            ): String {
                val preferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

                // With "" as the default, a missing key returns an empty string, and callers treat
                // that as "nothing saved".
                return preferences.getString(key, "")!!
            }

            fun readInt(
                key: String,
                ctx: Context,
                prefsName: String = AppStorage.PREFS_NAME_SCHWU,
            ): Int {
                val pref = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                // -1 marks a missing key; callers map it to their own defaults.
                return pref.getInt(key, -1)
            }

            fun writeBoolean(
                key: String,
                value: Boolean,
                ctx: Context,
                prefsName: String = AppStorage.PREFS_NAME_SCHWU,
            ) {
                val pref = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                val editor = pref.edit()
                editor.putBoolean(key, value)
                editor.apply()
            }

            fun writeString(
                key: String,
                value: String,
                ctx: Context,
                prefsName: String = AppStorage.PREFS_NAME_SCHWU,
            ) {
                val pref = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                val editor = pref.edit()
                editor.putString(key, value)
                editor.apply()
            }

            fun writeInt(key: String, value: Int, ctx: Context, prefsName: String = AppStorage.PREFS_NAME_SCHWU) {
                val pref = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                val editor = pref.edit()
                editor.putInt(key, value)
                editor.apply()
            }

            /**
             * Passing a Type lets generic values serialize with their declared type; without one,
             * the object's runtime class is used.
             */
            fun writeObject(key: String, obj: Any, ctx: Context, type:Type? = null, prefsName: String = AppStorage.PREFS_NAME_SCHWU) {
                val realType = if (type == null) obj::class.java else type
                val pref = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                val editor = pref.edit()
                editor.putString(key, GsonWrapper.getOrCreateGson().toJson(obj, realType))
                editor.apply()
            }
        }
    }

    /**
     * Same pattern as getLastCrowdReports: an empty list when nothing is stored, otherwise a typed
     * Gson parse.
     */
    fun getRecentStops(): ArrayList<StopTime> {
        val saved = Preferences.readString(PREFS_KEY_RECENT_STOPS, ctx!!)
        if (saved.isEmpty()) return ArrayList()
        val type = object : TypeToken<ArrayList<StopTime>>() {}.type
        return fromJsonType<ArrayList<StopTime>>(saved, type)
    }

    /**
     * Replaces the stored list; callers pass the full list they want kept.
     */
    fun saveRecentStops(stops:ArrayList<StopTime>) {
        Preferences.writeString(PREFS_KEY_RECENT_STOPS, toJson(stops), ctx!!)
    }

    /**
     * Returns an empty list when no searches are stored.
     */
    fun getRecentTicketSearches(): ArrayList<SearchHistoryItem> {
        val saved = Preferences.readString(PREFS_KEY_RECENT_TICKET_SEARCHES, ctx!!)
        if (saved.isEmpty()) return ArrayList()
        val type = object : TypeToken<ArrayList<SearchHistoryItem>>() {}.type
        return fromJsonType<ArrayList<SearchHistoryItem>>(saved, type)
    }

    fun saveRecentTicketSearches(searches: ArrayList<SearchHistoryItem>) {
        Preferences.writeString(PREFS_KEY_RECENT_TICKET_SEARCHES, toJson(searches), ctx!!)
    }
    /**
     * Converts the response, caches it in the field, then persists it with an explicit type, so
     * later getToken calls return the cached value without reading preferences.
     */
    fun saveToken(tokenResponse: TokenResponse) {
        this.token = tokenResponse.toCredentials()
        Preferences.writeObject(PREFS_KEY_TOKEN_CREDENTIALS, this.token!!, ctx!!, object : TypeToken<UserProfile>() {}.type)
    }
}
